/*
 * Builds an ordered list of card commands from high-level requests and wraps it in a ScanAction.
 * Most operations add an authentication command followed by the operation, registering the
 * operation as the authentication's child. They first check that the needed key is set, throwing
 * KeyNotDefinedException otherwise. Block reads, value reads and decrements use key A; field
 * writes, value creation and increments use key B. checkCardInit should come last since it may
 * wrap every queued command, and build then hands the builder's own list to the ScanAction.
 */
package eDialog.nfc_cmd;

import eDialog.BlockLayout.BlockName;
import eDialog.nfc_cmd.commands.Command;
import eDialog.nfc_cmd.commands.MifareAuth;
import eDialog.nfc_cmd.commands.MifareCheckIfInitWith;
import eDialog.nfc_cmd.commands.MifareCreateValue;
import eDialog.nfc_cmd.commands.MifareDecValue;
import eDialog.nfc_cmd.commands.MifareIncValue;
import eDialog.nfc_cmd.commands.MifareRazBlock;
import eDialog.nfc_cmd.commands.MifareRead;
import eDialog.nfc_cmd.commands.MifareReadMultiple;
import eDialog.nfc_cmd.commands.MifareReadValue;
import eDialog.nfc_cmd.commands.MifareWrite;
import eDialog.nfc_cmd.commands.MifareWriteMultiple;
import eDialog.nfc_cmd.commands.MifareWriteToSectorTrailer;
import eDialog.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *
 * Builder to create the commands to set on the card
 */
public class ScanAction{

    private List<Command> mCommands;
    private int nb_command;

	public List<Command> getCommands(){
		return mCommands;
	}

    public int getNb_command() {
        return nb_command;
    }

    @Override
	public String toString(){
		StringBuilder res = new StringBuilder();
		res.append("Scan Action Nb Command: ").append(mCommands.size()).append("\n");
		for(Command cmd : mCommands){
			res.append("\t--- ").append(cmd.toString()).append("\n");
		}
		return res.toString();
	}


	/**
	 * Keeps the builder's list itself, not a copy, so changes made to it after build, such as
	 * removals during a scan, show in getCommands. nb_command stays the count at build time.
	 */
	private ScanAction(ScanActionBuilder builder) {
		this.mCommands = builder.commands;
		this.nb_command = builder.commands.size();
	}

	/**
	 * Builder to create cards, read old cards etc.
	 */
	public static class ScanActionBuilder {

        /**
         * Key type codes passed to MifareAuth. The two-argument writeBlock passes key B.
         */
        public static final int key_type_a = 0;
        public static final int key_type_b = 1;

		public static final byte[] MANUFACTURER_KEY = new byte[] {
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
        };

		/**
		 * Null until set. Each operation checks the key it needs at call time, so a key must be
		 * set before the commands that use it are added.
		 */
		private byte[] key_a;
		private byte[] key_b;
		/**
		 * Set by initCard; checkCardInit reads it to skip the init check.
		 */
		private boolean buildForInit = false;
		
		public boolean isEmpty(){ return this.commands.isEmpty();}
		public boolean hasKeyA(){ return this.key_a!=null; }
		public boolean hasKeyB(){ return this.key_b!=null; }
		public boolean willInitCard(){ return this.buildForInit; }
		
		public ScanActionBuilder setKeyA(String key){
			return setKeyA(Utils.HexString2Bytes(key));
		}
		
		public ScanActionBuilder setKeyB(String key){
			return setKeyB(Utils.HexString2Bytes(key));
		}

		/**
		 * Each key is turned into hex, passed to Utils.decrypt, and the result is parsed back from
		 * hex into the key. A key is replaced only when its hex form is non-null.
		 */
		public ScanActionBuilder decryptKeys() {
			
			String keya = Utils.bytesToHexString(key_a);
			String keyb = Utils.bytesToHexString(key_b);

			if(keya!=null)
				setKeyA(Utils.decrypt(keya));

			if(keyb!=null)
				setKeyB(Utils.decrypt(keyb));

			return this;
		}
		
		public ScanActionBuilder setKeyA(byte[] key_a){
			this.key_a = key_a;
			return this;
		}
		
		public ScanActionBuilder setKeyB(byte[] key_b){
			this.key_b = key_b;
			return this;
		}	
		
		/**
		 * Copies the key references, so both builders share the same arrays.
		 */
		public ScanActionBuilder copyKeys(ScanActionBuilder old){
			this.key_a = old.key_a;
			this.key_b = old.key_b;
			return this;
		}

		// access bits of the sector 0 trailer
		public static final byte []  ACCESS_BITS_FIRST_SECTOR = {
                (byte)0x78,(byte)0x77,(byte)0x88,(byte)0x69
        };

		// access bits of the other sector trailers
		public static final byte []  ACCESS_BITS_SECTOR = {
                (byte)0x08,(byte)0x77,(byte)0x8F,(byte)0x00
        };

        /**
         * Call this after the other commands are added. The check goes first and, in the last
         * branch, takes every existing command as a child. It authenticates block 1 with key B. It
         * is skipped when key A is the manufacturer key, when key B is not set or when the card is
         * being initialised.
         */
        public ScanActionBuilder checkCardInit()
		{
			// Arrays.equals compares contents, so a null key A never matches and falls through to
			// the next branches.
			if(Arrays.equals(MANUFACTURER_KEY,key_a)){
				System.out.println("Key a and MANUFACTURER_KEY are equals no check if card is init perform");
			}
			else if(commands.isEmpty()){
				if(key_b==null)
					System.out.println("Could not check if the card is init or not since no key_b has been set");
				else{
					Command cmd_isInit = new MifareCheckIfInitWith(ScanActionBuilder.key_type_b,1,key_b);
					commands.add(0,cmd_isInit);
				}
			}
			else if(willInitCard()){
				System.out.println("Init card so no check if card is init");
			}
			else if(key_b!=null){
				Command cmd_isInit = new MifareCheckIfInitWith(ScanActionBuilder.key_type_b,1,key_b);
				for(Command cmd : commands){
					cmd_isInit.addChildCommand(cmd);
				}
				commands.add(0,cmd_isInit);
			}
			return this;
		}

		/**
		 * Throws when a key is missing, as both go in every trailer. Sector 0's trailer is block 3,
		 * and sectors 1 to NbOfSector-1 use 3 + 4*sector, e.g. 19 for sector 4.
		 */
		public ScanActionBuilder initCard(int manufacturer_key_type, int NbOfSector) throws KeyNotDefinedException {

            if(key_b==null || key_a==null)
                throw new KeyNotDefinedException((key_a==null ? "A" : "") + (key_b==null ? "B" : ""));

            // Set before any command is added, so a later checkCardInit skips the check.
            buildForInit = true;
            // The trailer is key A, then the access bits, then key B. Sector 0 uses its own access
            // bits.
            byte [] sector0Trailer = Utils.concat(key_a, ACCESS_BITS_FIRST_SECTOR ,key_b);
            // Unlike the loop below, this auth is not made the parent of its trailer write.
            Command sector0Auth = new MifareAuth(manufacturer_key_type,3, MANUFACTURER_KEY);
			commands.add(sector0Auth);
            commands.add(new MifareWriteToSectorTrailer(3,sector0Trailer));

			byte [] newTrailer = Utils.concat(key_a, ACCESS_BITS_SECTOR ,key_b);

            // An NbOfSector of 1 or less writes only sector 0's trailer.
            for(int sector=1; sector<NbOfSector;sector++) {
				int trailerAddress = 3 + 4 * sector;
				Command mMifareAuth = new MifareAuth(manufacturer_key_type,trailerAddress, MANUFACTURER_KEY);
				Command mWTSector = new MifareWriteToSectorTrailer(trailerAddress, newTrailer);
				commands.add(mMifareAuth);
				commands.add(mWTSector);
				mMifareAuth.addChildCommand(mWTSector);
				// The sector's data blocks run from 4s to 4s+2. Sector 4 covers 16, 17 and 18, and
				// only 18 is a PME value block, so initValue(18) is queued with the trailer write
				// as its parent.
				for(int i = sector * 4; i < sector * 4 + 3; i++)
					if(BlockName.isPME_BlockIndex(i))
						initValue(i,mWTSector);
            }

            return this;
        }

        /**
         * Queues a key B auth and a reset of blockAddress, and makes both children of parentCMD.
         */
        private void razBlock(int blockAddress, Command parentCMD) {
            Command mMifareAuth = new MifareAuth(ScanActionBuilder.key_type_b,blockAddress, key_b);
            Command mMifareRAZ = new MifareRazBlock(blockAddress);
            commands.add(mMifareAuth);
            commands.add(mMifareRAZ);
            parentCMD.addChildCommand(mMifareAuth);
            parentCMD.addChildCommand(mMifareRAZ);
        }

        private List<Command> commands = new ArrayList<>();

		public ScanActionBuilder readBlockName(BlockName block) throws KeyNotDefinedException {

			if(key_a==null)
				throw new KeyNotDefinedException("A");

			// Reads every block returned by getBlocksAddress with key A; for PME fields this
			// leaves out the value block.
			Command readMultiple = new MifareReadMultiple(block.getBlocksAddress(),key_a);
			commands.add(readMultiple);
			return this;
		}

		public ScanActionBuilder writeBlockName(BlockName block, String data) throws KeyNotDefinedException {

			// The field's last address tells whether it is a PME field. For those, hyphens are
			// stripped, e.g. 12-34 becomes 1234.
			if(BlockName.isPME_BlockIndex(block.value_block())){
				data = data.replaceAll("-","");
			}

			// String.getBytes uses the platform default charset.
			return writeBlockName(block,data.getBytes());
		}

		public ScanActionBuilder writeBlockName(BlockName block, byte[] data) throws KeyNotDefinedException {

			if(key_b==null)
				throw new KeyNotDefinedException("B");

			// Data is copied into a zero-filled 260-byte buffer; longer data makes
			// System.arraycopy throw IndexOutOfBoundsException.
			byte[] blockData = new byte[260];
			System.arraycopy(data,0,blockData,0,data.length);
			Command wrMultiple = new MifareWriteMultiple(block.getBlocksAddress(),blockData,key_b);
			commands.add(wrMultiple);
			return this;
		}

		public ScanActionBuilder decrement(BlockName block, int byValue) throws KeyNotDefinedException {
			// Targets the field's value block, e.g. 18 for PME_1.
			return decrement(block.value_block(),byValue);
		}

		public ScanActionBuilder decrement(int block, int value) throws KeyNotDefinedException {

			if(key_a==null)
				throw new KeyNotDefinedException("A");

			Command auth = new MifareAuth(key_type_a,block,key_a);
			Command decValue = new MifareDecValue(block,value);
			auth.addChildCommand(decValue);
			this.commands.add(auth);
			this.commands.add(decValue);
			return this;
		}

		public ScanActionBuilder readValue(BlockName block) throws KeyNotDefinedException {
			return readValue(block.value_block());
		}

		public ScanActionBuilder readValue(int block) throws KeyNotDefinedException {

			if(key_a==null)
				throw new KeyNotDefinedException("A");

			Command auth = new MifareAuth(key_type_a,block,key_a);
			Command readvalue = new MifareReadValue(block);
			auth.addChildCommand(readvalue);
			this.commands.add(auth);
			this.commands.add(readvalue);
			return this;
		}

		public ScanActionBuilder readBlock(int block) throws KeyNotDefinedException {

			if(key_a==null)
				throw new KeyNotDefinedException("A");

			Command auth = new MifareAuth(key_type_a,block,this.key_a);
			Command read = new MifareRead(block);
			auth.addChildCommand(read);
			this.commands.add(auth);
			this.commands.add(read);
			return this;
		}

		public ScanActionBuilder writeBlock(int block, String data_16_char,int keytype) throws KeyNotDefinedException {

			// key_type_a picks key A, and any other keytype value picks key B.
			byte[] key = (keytype == key_type_a) ? key_a : key_b;
			if(key==null)
				throw new KeyNotDefinedException((keytype == key_type_a) ? "A" : "B");

			byte[] dataByte = new byte[16];

			for(int i=0; i < dataByte.length; i++) {
		    	dataByte[i] = 0;
		    }

		    // The string's bytes fill from index 0 and the rest stays zero; more than 16 bytes
		    // throws ArrayIndexOutOfBoundsException.
		    for(int i=0; i < data_16_char.getBytes().length; i++) {
		    	dataByte[i] = data_16_char.getBytes()[i];
		    }

			Command auth = new MifareAuth(keytype,block,key);
			Command write = new MifareWrite(block,dataByte);
			auth.addChildCommand(write);
			this.commands.add(auth);
			this.commands.add(write);
			return this;
		}

		public ScanActionBuilder writeBlock(int block, String data_16_char) throws KeyNotDefinedException {
			return this.writeBlock(block, data_16_char, key_type_b);
		}

		private ScanActionBuilder initValue(int block, Command parentCMD) throws KeyNotDefinedException {

			if(key_b==null)
				throw new KeyNotDefinedException("B");

			Command auth = new MifareAuth(key_type_b,block,key_b);
			Command createValue = new MifareCreateValue(block);
			auth.addChildCommand(createValue);
			this.commands.add(auth);
			this.commands.add(createValue);
			// When called from initCard, the auth becomes a child of the trailer write. The public
			// overload passes null, so no parent link is made.
			if(parentCMD!=null)
				parentCMD.addChildCommand(auth);
			return this;
		}

		public ScanActionBuilder initValue(int block) throws KeyNotDefinedException {
			return initValue(block,null);
		}

		public ScanActionBuilder increment(BlockName block, int byValue) throws KeyNotDefinedException {
			return increment(block.value_block() ,byValue);
		}

		public ScanActionBuilder increment(int block, int byValue) throws KeyNotDefinedException {

			// Increments need key B, whereas decrements need key A.
			if(key_b==null)
				throw new KeyNotDefinedException("B");

			Command auth = new MifareAuth(key_type_b,block,key_b);
			Command inc = new MifareIncValue(block,byValue);
			auth.addChildCommand(inc);
			this.commands.add(auth);
			this.commands.add(inc);
			return this;
		}

		public ScanAction build(){
			return new ScanAction(this);  
		}
	}
}
