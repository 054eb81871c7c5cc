/*
 * Collects, for each card field, the status and message of every command run against a card, in
 * call order, and can render them as a JSON-like string. addMessageFromCmd appends to the field's
 * list and records the latest status, which DeviceReaderAdapter polls after each command to decide
 * whether to stop. Iteration walks a snapshot of the fields present. Subclasses decide how results
 * are delivered in sendResultAllCommands.
 */
package eDialog.callback_msg;

import eDialog.BlockLayout.BlockName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class CallbackMsg implements Iterable<CallbackMsg.Entry>{

	/**
	 * This is an inner class, so each instance belongs to an enclosing CallbackMsg. toString
	 * prints only the second element, which is what appears in the JSON result arrays.
	 */
	public class Pair<A,B> {

	    private final A first;
	    private final B second;

	    Pair(A first, B second) {
	    	super();
	    	this.first = first;
	    	this.second = second;
	    }

	    public A getFirst() {
			return this.first;
		}
	    public B getSecond() {
			return this.second;
		}

	    @Override
	    public String toString() {
	    	return this.second.toString();
	    }
	}

	public enum Status{
		SILENT_ERROR,OK,ERROR
	}

	/**
	 * Pairs a field with the list stored for it in scanActionRes itself, not a copy.
	 */
	public class Entry extends Pair<BlockName,List<Pair<Status,String>>> {

		protected Entry(BlockName first, List<Pair<Status, String>> second) {
			super(first, second);
		}
	}	

	private Status lastStatus;
	private Map<BlockName, List<Pair<Status,String>>> scanActionRes = new HashMap<>();

	protected String toJson() {
		final StringBuilder result = new StringBuilder();
		result.append("{");
		boolean firstLoop = true;
		Status hasALLSucceeded = Status.OK;
		for (final Entry entry : this) {
			
			if(!firstLoop){
				result.append(",");
			}else{
				firstLoop = false;
			}				

			result.append('"').append(entry.getFirst().toString()).append("\" :").append("{ \"success\":");
			// A SILENT_ERROR fails only its own field, while an ERROR also fails hasALLSucceeded
			// and stops scanning that field's list. Example: [OK, SILENT_ERROR] sets the field to
			// ERROR but leaves the overall flag OK.
			Status hasSucceed = Status.OK;
			for(Pair<Status,String> pair : entry.getSecond()){
				if(pair.getFirst()==Status.SILENT_ERROR)
					hasSucceed = Status.ERROR;
				if(pair.getFirst()==Status.ERROR){
					hasALLSucceeded = Status.ERROR;
					hasSucceed = Status.ERROR;
					break;
				}			
			}
			result.append("\"").append(hasSucceed.toString()).append("\"").append(", \"result\": ").
					append(Arrays.toString(entry.getSecond().toArray())).append("}");
		}

		result.append(",\"hasALLSucceeded\" :\"").append(hasALLSucceeded.toString()).append("\"").append("}");
		return result.toString();	
	} 

	public void cleanResultList(){
		this.scanActionRes.clear();
	}

	@Override
	public Iterator<Entry> iterator(){
		// The key array is taken when the iterator is created, so fields added later are not
		// visited. The order follows the HashMap and is not fixed.
		return new Iterator<CallbackMsg.Entry>() {
			private int currentIndex = 0;
			private BlockName[] arrayList = scanActionRes.keySet()
					.toArray(new BlockName[scanActionRes.keySet().size()]);

			@Override
			public boolean hasNext() {
				return currentIndex < arrayList.length && arrayList[currentIndex] != null;
			}

			@Override
			public Entry next() {
				Entry res = new Entry(arrayList[currentIndex], scanActionRes.get(arrayList[currentIndex]));
				currentIndex++;
				return res;
			}

			@Override
			public void remove(){
				throw new UnsupportedOperationException();
			}
		};
	}

	public CallbackMsg addMessageFromCmd(BlockName blockName, Status status, String message){
		this.lastStatus = status;
		Pair<Status,String> commandResult = new Pair<>(status, message);
		// The first message for a field creates its list; later messages append to it, keeping
		// call order.
		if(!this.scanActionRes.containsKey(blockName)){	
			List<Pair<Status, String>> newEntry = new ArrayList<Pair<Status, String>>();
			newEntry.add(commandResult);
			this.scanActionRes.put(blockName, newEntry);
		}
		else{	
			this.scanActionRes.get(blockName).add(commandResult);
		}	
		return this;
	}

	public Status getLastStatus() {
		// Gives SILENT_ERROR until a message has been added. cleanResultList does not reset this
		// value.
		return (this.lastStatus==null)?Status.SILENT_ERROR:this.lastStatus;
	}

	public abstract void sendResultAllCommands();
}
