/*
 * Holds the distinct client names subscribed to one message name; getIDnameList merges them into a
 * list supplied by the caller.
 */
package garleVo.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class netHandlerElement {

	private Vector clients = new Vector();
	@SuppressWarnings("unused")
	private String msgName;

	public netHandlerElement(String msgName, String IDname){
		this.msgName = msgName;
		clients.add(IDname);
	}

	public void addIDname(String theIDname){
		if(!clients.contains(theIDname))
			clients.add(theIDname);
	}

	/**
	 * Fills and returns the same list it was given, adding only names not yet present, so several
	 * elements can merge into one list.
	 */
	public ArrayList getIDnameList(ArrayList tmpList){
		synchronized(clients){
	    	Enumeration enumeration = clients.elements();
			while (enumeration.hasMoreElements()) {
	        	String tmpIDname = (String) enumeration.nextElement();
	        	if(!tmpList.contains(tmpIDname)){
	        		tmpList.add(tmpIDname);
	        	}
	        }
	    }
		return tmpList;
	}
}
