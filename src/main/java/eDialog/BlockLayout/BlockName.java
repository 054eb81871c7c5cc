/*
 * Maps each named card field to the Mifare block numbers that hold it, and looks up in both
 * directions: from a field to its blocks, and from a block number or text name back to a field. A
 * PME field spans three blocks: the last is its value block and the first two hold data. A static
 * list of the value blocks lets other code test whether an index is a PME value block. Fields with
 * no case in blockAddress all share the placeholder address 9999.
 */
package eDialog.BlockLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum BlockName {

    NAME(false,"NAME"), SURNAME(false,"SURNAME"),BIRTHDAY(false,"BIRTHDAY"), ANALYTICCODE(false,"ANALYTICCODE"),
    PME_1(true,"PME_1"), PME_2(true,"PME_2"),PME_3(true,"PME_3"), PME_4(true,"PME_4"),PME_5(true,"PME_5"),
    PME_6(true,"PME_6"), PME_7(true,"PME_7"),PME_8(true,"PME_8"), PME_9(true,"PME_9"),
    RESERVED_1(false,"RESERVED_1"), RESERVED_2(false,"RESERVED_2"),RESERVED_3(false,"RESERVED_3"),
    UUID(false,"UUID"),
    TRAILER(false,"TRAILER"),
    EXTRA_INFO(false,"EXTRA_INFO"),
    NOPE(false,"NOPE");

	/**
	 * This is filled during class initialisation after every constant exists, so values() is
	 * complete. For PME_1 to PME_9 it holds 18, 22, ..., 50.
	 */
	private static final List<Integer> AllPmeValueBlock = getAllPmeValueBlock();

    private boolean isPME;
	private final String name;
	BlockName(boolean isPME,String name){

        this.isPME = isPME;
		this.name = name;

	}

	/**
	 * Takes the last address in the field's list, e.g. 18 for PME_1 and 5 for NAME.
	 */
	public int value_block() {
		int[] list = blockAddress();
		return list[list.length-1];
	}

	private static List<Integer> getAllPmeValueBlock(){
	    List<Integer> list = new ArrayList<>();
	    for(BlockName block : BlockName.values()){
	        if(block.isPME())
	            list.add(block.value_block());
        }
        return list;
    }

    public static boolean isPME_BlockIndex(int i){
	    return AllPmeValueBlock.contains(i);
    }

    public boolean isPME(){
	    return this.isPME;
    }

    /**
     * PME fields drop their value block, so PME_1 gives {16, 17}; other fields get their full
     * list.
     */
    public int[] getBlocksAddress(){
	    if(isPME())
	        return Arrays.copyOf(blockAddress(),2);
        else
            return blockAddress();
    }

	/**
	 * Matches the exact text name; an unknown or differently cased name gives NOPE.
	 */
	public static BlockName fromString(String in){
		for(BlockName block : BlockName.values()){
			if(block.name.equals(in))
				return block;
		}
		return NOPE;
	}

	/**
	 * Returns the first constant, in declaration order, whose addresses include block. When none
	 * does, as for 3 or 7, it returns TRAILER. 9999 resolves to UUID, the first constant that uses
	 * the placeholder.
	 */
	public static BlockName getNameFromBlockId(int block){
        for(BlockName name : BlockName.values()){
            List<Integer> intList = new ArrayList<>();
            for(int address : name.blockAddress()){
                intList.add(address);
            }
            if(intList.contains(block))
                return name;
        }
        return TRAILER;
    }

	private int[] blockAddress(){
		switch (this){

            case NAME:return new int[]{1,2,4,5};
            case SURNAME:return new int[]{6,8,9,10};
            case BIRTHDAY:return new int[]{12};
            case ANALYTICCODE:return new int[] {13,14};
            case PME_1:return new int[] {16,17,18};
            case PME_2:return new int[] {20,21,22};
            case PME_3:return new int[] {24,25,26};
            case PME_4:return new int[] {28,29,30};
            case PME_5:return new int[] {32,33,34};
            case PME_6:return new int[] {36,37,38};
            case PME_7:return new int[] {40,41,42};
            case PME_8:return new int[] {44,45,46};
            case PME_9:return new int[] {48,49,50};
            case RESERVED_1:return new int[] {52,53,54};
            case RESERVED_2:return new int[] {56,57,58};
            case RESERVED_3:return new int[] {60,61,62};
			default: return new int[]{9999};
		}
	}
}
