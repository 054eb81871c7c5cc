/*
 * Builds results by hand and reads the JSON from toJson: each block name gets a success field and
 * a result array of every message added under it, in order, and hasALLSucceeded covers the whole.
 * A SILENT_ERROR fails only its own block, while an ERROR fails its block and the whole.
 */
package eDialog.callback_msg;

import static org.junit.Assert.assertEquals;

import eDialog.BlockLayout.BlockName;

import org.json.JSONObject;
import org.junit.Test;

public class CallbackMsgTest {

    private static JSONObject json(CallbackMsg msg) throws Exception {
        return new JSONObject(msg.toJson());
    }

    /**
     * sendResultAllCommands does nothing here, as only toJson is checked.
     */
    private static CallbackMsg msg() {
        return new CallbackMsg() {
            public void sendResultAllCommands() { }
        };
    }

    @Test
    public void aSilentErrorFailsItsBlockOnly() throws Exception {
        JSONObject res = json(msg().addMessageFromCmd(BlockName.EXTRA_INFO, CallbackMsg.Status.SILENT_ERROR, "{ log: 'not init' }")
                .addMessageFromCmd(BlockName.NAME, CallbackMsg.Status.OK, "{ block: 'Ada' }"));
        assertEquals("ERROR", res.getJSONObject("EXTRA_INFO").getString("success"));
        assertEquals("OK", res.getJSONObject("NAME").getString("success"));
        assertEquals("Ada", res.getJSONObject("NAME").getJSONArray("result").getJSONObject(0).getString("block"));
        assertEquals("OK", res.getString("hasALLSucceeded"));
    }

    @Test
    public void anErrorFailsItsBlockAndTheWhole() throws Exception {
        JSONObject res = json(msg().addMessageFromCmd(BlockName.PME_1, CallbackMsg.Status.OK, "{ log: 'auth ok' }")
                .addMessageFromCmd(BlockName.PME_1, CallbackMsg.Status.ERROR, "{ log: 'Not enough money' }"));
        assertEquals("ERROR", res.getJSONObject("PME_1").getString("success"));
        // The failed message is kept next to the earlier OK one.
        assertEquals(2, res.getJSONObject("PME_1").getJSONArray("result").length());
        assertEquals("ERROR", res.getString("hasALLSucceeded"));
    }
}
