package garleVo.tcp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import garleVo.GarleVoServer;
import garleVo.observer.ActivityObserver;
import garleVo.observer.ConnectionHistory;
import garleVo.util.XmlGenerator;
import garleVo.util.tcpHandlerElement;

/*****************************************************************
 *
 * The tcpserver class.
 * An extension of the Thread class handling the tcp communication 
 * to and from the client.
 *
 */

public class TcpServer extends Thread {

	/**
	 * Iterations lock this Vector. add and remove rely on the Vector's own locking, which uses the
	 * same monitor.
	 */
	private Vector 						clients 				= new Vector();					// vector table of the clients
	private int 						port;													// port to the server is bound to 
	private ServerSocket 				server;													// server socket
	private GarleVoServer				garleVoServer;											// reference to garleVoServer thread
	private	XmlGenerator				xmlGenerator			= new XmlGenerator();

	// object references for observer usage
	private boolean						activityFlag			= false;						// flag for activity observer
	private boolean						errorFlag				= false;						// flag for error observer
	private	boolean						observerFlag			= false;
	private boolean						tcpFlag					= false;						// Flag for checking whether tcp server is set correctly on diskFile

	private Thread 						thrThis					= null;						// reference to server thread
	
	private ActivityObserver			activityObserver		= null;							// the global activity observer
	private ConnectionHistory			connectionHistory		= null;							// the connectionHistory

	/**
	 * The instance is created and initialised by the first getInstance call.
	 */
	private static TcpServer			instance;

	/**
	 * Singleton getInstance method for getting a reference 
	 * to the current TcpServer.
	 */

	public static TcpServer getInstance() {

		if (instance == null){
			instance = new TcpServer();
			instance.init();
		}

		return instance;
	}

	/**
	 * Init method to create a connection
	 * between the GarleVoServer and ActivityObserver
	 */

	private void init(){

		// The port is fixed. A bind failure in run stops the server through killServer.
		port 							= 13000;	// hard coded
		this.garleVoServer 			= GarleVoServer.getInstance();
		garleVoServer.writeActivity("TcpServer created...");
		checkOutput();
		// The observer and connection history are fetched only when observing is enabled.
		// addNewClient and removeClient use the history under the same flag.
		if (observerFlag){
			getActivityObserver();
		}
	}

	/** 
	 * Read the output and tcp flags from the GarleVoServer.
	 */

	public void checkOutput(){

			activityFlag 			= garleVoServer.checkActivity();
			errorFlag 				= garleVoServer.checkError();
			observerFlag			= garleVoServer.checkObserver();
			tcpFlag					= garleVoServer.checkTcp();
	}

	/** 
	 * Check whether an connection history object or activity observer is available.
	 */

	public void getActivityObserver() {

		if (observerFlag) {
			activityObserver 		= garleVoServer.provideActivityObserver();
			connectionHistory 		= activityObserver.getConnectionHistory();
		}
	}


	/** 
	 * Start the server thread if tcp server observer is correctly set in
	 * the config file.
	 */

	public void start() {
		// Only a call while no accept thread runs starts one, after a 500 ms pause. killServer
		// clears thrThis.
		if (thrThis == null && tcpFlag) {

			thrThis 				= new Thread(this);
			try {
				sleep(500);
			} catch (InterruptedException i) {
				writeError("tcpClient sleep interuption");
			}
			thrThis.start();
		}
	}

	/** 
	 * Start the tcp server thread and waits until there is a request.
	 */

	public void run() {

		// The loop ends once killServer clears thrThis after any IOException.
		while (Thread.currentThread() == thrThis) {
			try {

				server 				= new ServerSocket(port);
				garleVoServer.writeActivity("TCP Server started on port: " + port);
				garleVoServer.writeActivity("---------------------------------------------------");

				// wait for connection to accept

				while(true) {

					Socket socket 			= server.accept();						// accept clients
					// The TcpClient constructor registers the client, starts its reader thread and
					// pauses 500 ms, so accepts are at least that far apart.
					TcpClient client 		= new TcpClient(this, socket, garleVoServer);
					writeActivity(client.getIP() + " connecting to TCP server ...");
				}
			}
			catch (IOException ioe) {

				writeError(" run() ...Stopping TCP server");
				ioe.printStackTrace();
			}
			finally														
			{
				killServer();
			}
		}
	}

	/** 
	 * Returns an information list of all connected clients. 
	 */

	public String getClients(){

		StringBuffer returnString 			= new StringBuffer();															// tmp string
		int tmpNum 								= 1;

		synchronized (clients) {
			Iterator i 							= clients.iterator();

			while (i.hasNext()) {
				try {
					TcpClient client 		= (TcpClient) i.next();

					returnString.append(" " + tmpNum + ". " + client.getIP() + "\n");
					tmpNum++ ;

				} catch (ConcurrentModificationException e) {

					writeError(" getTcpClientsData error");
				}
			}
		}
		return returnString.toString();
	}

	/** 
	 * Returns the tcpClient xml data of all connected clients as a string. 
	 */

	public String getTcpClientsData(){

		StringBuffer returnString 			= new StringBuffer();

		synchronized (clients) {
			Iterator i 							= clients.iterator();

			while (i.hasNext()) {
				try {
					TcpClient client 		= (TcpClient) i.next();

					returnString.append(xmlGenerator.getTcpClientData(client));
				} catch (ConcurrentModificationException e) {

					writeError(" getTcpClientsData error");
				}
			}
		}
		return returnString.toString();

	}

	
	/** 
	 * Passes arrived netManagerList to connected clients.
	 */	
	
	public void distributeNetManagerIPlist(List theNetManagerIPlist){	
		
		synchronized (clients) {
			Iterator i = clients.iterator();

			while (i.hasNext()) {

				// This runs under the clients lock. Each client listening to topology adds a 500
				// ms pause.
				TcpClient client = (TcpClient) i.next();

				client.sendNetManagerListFromOutside(theNetManagerIPlist);

			}
		}
		
	}	

	/** 
	 * Broadcasts a message to all clients who are subscribed to it from the listener class.
	 */

	public void broadcastMessage(List msgListXML, String msgReceiver) {
		
		// msgListXML is read as [message text, msgList, message name].
		String msgXML = (String) msgListXML.get(0);
		String msgList = (String) msgListXML.get(1);
		String msgName = (String) msgListXML.get(2);
		tcpHandlerElement tmpHandler = (tcpHandlerElement) garleVoServer.tcpHandlers.get(msgName);
		// if there is a handler for the incomming message
		if (tmpHandler != null)
			// send the correct OSC or XML message depending on the mode
			tmpHandler.sendClientOSC(msgXML, msgList, msgReceiver);
	}
	
	/** 
	 * Broadcasts a message to all clients who are subscribed to it from a tcp client class.
	 */	

	public void broadcastMessageTcp(String msgXML, String msgList, String msgName, String msgReceiver, TcpClient cSelf) {
	
		// Messages whose name has no handler are dropped.
		tcpHandlerElement tmpHandler = (tcpHandlerElement) garleVoServer.tcpHandlers.get(msgName);
		
		// if there is a handler for the incomming message
		if (tmpHandler != null)
			// send the correct XML message 
			tmpHandler.sendClient(msgXML, msgList, cSelf, msgReceiver);		
	}

	/** 
	 * Add new client to vector table. 
	 */

	public boolean addNewClient(TcpClient client) {

		clients.add(client);									// add to vector table

		if (observerFlag)
			connectionHistory.clientConnecting(client.getID(), "tcp");

		// This always returns true, so every client's netActiveFlag is set.
		return true;
	}

	/**
	 * Remove a client from the vector table.
	 *
	 */

	public void removeClient(TcpClient client) {

		// to connection history

		if (observerFlag)
			connectionHistory.clientDisconnecting(client.getID(), "tcp");

		// Handlers are removed before the client leaves the list. The message list and topology
		// are then rebuilt without it.
		writeActivity(" removeClient() " + client.getIP() + " has disconnected from the server.");
		garleVoServer.removeTcpHandlers(client);
		clients.remove(client);

		// update message
		garleVoServer.updateMsgList();

		// update topology message
		garleVoServer.updateTopology(true);
	}

	/**
	 * Terminate all the clients and remove from the vector table.
	 *
	 */

	public void removeAllClients() {

		synchronized (clients) {

			// killClient calls back into removeClient, which removes the client from clients, so
			// the loop runs over a copy.
			Enumeration	enumeration			=   new Vector(clients).elements();

			while (enumeration.hasMoreElements()) {
				try {
					// The lock is reentrant, so removeClient can take it while this loop holds it.
					TcpClient client = (TcpClient) enumeration.nextElement();

					client.killClient();
				}
				catch (ConcurrentModificationException e) {
					writeError(" removeAllClients error");
				}
			}
		}
	}

	/**
	 * Make sure connection is closed and reset server state.
	 */

	public void killServer() {

		// The order is: drop the clients, rebuild the message list and topology, close the
		// listening socket, clear thrThis so run ends, then report to garleVoServer.
		try {															// kill server

			removeAllClients();										// remove tcp clients
			connectionHistory			= null;					// after the clients' removals, which use it

			// update message
			garleVoServer.updateMsgList();
			// update topology message
			garleVoServer.updateTopology(true);

			if (server != null)
				server.close();										// close tcp connection
			thrThis 					= null;

			writeActivity("killServer() ... stopped");

			// kill tcp server thread
			garleVoServer.tcpServerCrashed();
		}
		catch (IOException ioe) {

			writeError(" killServer() io exception Error while stopping TCP server");
		}
	}

	/** 
	 * Write message on activity stream. 
	 */

	public void writeActivity(String theActivity){

		if (activityFlag)
			garleVoServer.writeActivity("TcpServer > " + theActivity);
	}

	/** 
	 * Write error on activity stream. 
	 */

	public void writeError(String theError){

		if (errorFlag)
			garleVoServer.writeActivity("TcpServer > ERROR " + theError);
	}
}
