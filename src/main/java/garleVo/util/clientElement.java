/*
 * Tracks the connection ids that share one client name. When the last id is removed, it asks the
 * server to drop that name from its client table.
 */
package garleVo.util;

import java.util.Vector;

import garleVo.GarleVoServer;

public class clientElement {

	private Vector clientIDlist = new Vector();
	private String IDname;
	@SuppressWarnings("unused")
	private String id;
	private GarleVoServer garleVoServer;

	// debug and output flags:
	private boolean activityFlag = false;
	private boolean errorFlag = false;

	public clientElement(GarleVoServer garleVoServer, String IDname, String theID){
		this.garleVoServer = garleVoServer;
		this.IDname = IDname;
		addID(theID);
		checkOutput();
	}

    public void checkOutput(){
		activityFlag = garleVoServer.checkActivity();
		errorFlag = garleVoServer.checkError();
	}

	/**
	 * Duplicate ids are not checked. An id added twice needs two removeID calls before the name is
	 * dropped, since Vector.remove takes out one occurrence.
	 */
	public void addID(String theID){
		writeActivity("added " + IDname + " with id " + theID + " to the clientTable");
		clientIDlist.add(theID);
	}

	public void removeID(String theID){
		clientIDlist.remove(theID);
		if(clientIDlist.size() < 1){
			garleVoServer.removeKeyFromClientTable(IDname);
		}
		writeActivity("removed " + IDname + " with id " + theID + " from the clientTable" + clientIDlist.size());
	}

	/**
	 * Returns the Vector's toString form, e.g. [3, 7] for ids 3 and 7.
	 */
	public String getXMLreturn(){
		return clientIDlist.toString();
	}

//debug and output:
	public void writeActivity(String theActivity) {
		if (activityFlag) {
			garleVoServer.writeActivity("clientElement  > " + theActivity);
		}
	}

	public void writeError(String theError) {
		if (errorFlag) {
			garleVoServer.writeActivity("clientElement  > " + "ERROR " + theError);
		}
	}
}
