/*
 * Checked exception raised when an operation needs key A, key B or both, and it was not set.
 */
package eDialog.nfc_cmd;

public class KeyNotDefinedException extends Exception{

	private String key;

    public KeyNotDefinedException(String key){
        super("Missing key"+key);
		this.key = key;
    }

    public String msgErrorJson(){
		return "{ from: 'keyDefinedException', log: 'Missing key "+key+"', key:'"+key+"' }";
	}
}
