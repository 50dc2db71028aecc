/*
 * Serves the network topology as XML over HTTP, handling one connection at a time. getInstance
 * builds the single shared instance, and init fixes the port and copies the logging flags from
 * GarleVoServer. start launches a worker thread that opens the server socket, accepts each
 * connection and passes its streams to an HttpConnection, which reads the request and calls back
 * into getTopology. killServer closes the socket and clears the worker reference, which ends the
 * accept loop.
 */
package garleVo.http;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import garleVo.GarleVoServer;
import garleVo.net.NetTopology;
import garleVo.observer.ActivityObserver;

public class HttpBridge extends Thread{

	// common variables and instances
	private int port;
	private ServerSocket server;
	private GarleVoServer garleVoServer;
	private boolean activityFlag = false;
	private boolean errorFlag = false;
	
	private Thread thrThis = null;
	private NetTopology netTopology = null;
	private ActivityObserver activityObserver = null;
	
	// singleton instance
	private static HttpBridge instance;
	/**
	 * Creates and initialises the instance on the first call; every later call returns that same
	 * object.
	 */
	public static HttpBridge getInstance() {
		if (instance == null) {
			instance = new HttpBridge();
			instance.init();
		}
		return instance;
	}
	// initialisation of the singleton
	private void init() {
		port = 12401;
		garleVoServer = GarleVoServer.getInstance();
		netTopology = NetTopology.getInstance();
		garleVoServer.writeActivity("HttpServer created...");
		garleVoServer.writeActivity("---------------------------------------------------");
		// The flags are copied once here; writeActivity and writeError read only these copies
		// until checkOutput runs again.
		checkOutput();
	}

	public void checkOutput(){
		activityFlag = garleVoServer.checkActivity();
		errorFlag = garleVoServer.checkError();
	}
	
	public void getActivityObserver() {
		activityObserver = garleVoServer.provideActivityObserver();
	}
	
	public void start() {
		// While thrThis is set, further calls do nothing, so only one worker runs.
		if (thrThis == null) {
			thrThis = new Thread(this);
			thrThis.start();
		}
	} // start()
		
	
	public void run() {    
		// Keeps running only while this thread is the one recorded in thrThis, so killServer,
		// which nulls it, ends the loop.
		while (Thread.currentThread() == thrThis) {
			try {
				// If the port cannot be bound, the IOException goes to the outer catch and the
				// finally block stops the server.
				server = new ServerSocket(port);
				garleVoServer.writeActivity("HTTP Server started on port: " + port);
				garleVoServer.writeActivity("---------------------------------------------------");
				while(true) {
					Socket socket = null;
					try {
					  // wait for next request
					  socket = server.accept();
					}
					catch (IOException e) {
					  System.out.println("Accept failed: " + port + ", " + e);
					  killServer();
					  break;
					}
					try {
					  // we get a connection; create a handler for it.
						HttpConnection httpConnection = new HttpConnection(this,socket.getInetAddress(),
								  											       socket.getInputStream(),
								  											       socket.getOutputStream());
						// The request is handled on this same thread, so the next accept waits
						// until this response is written.
						httpConnection.handleRequest();
						socket.close();
					}
					catch (IOException e) {
					  e.printStackTrace();
					}
				}
			}
			catch (IOException ioe) {
				writeError(" run() ...Stopping HTTP server");
				ioe.printStackTrace();
			} 
			finally {
				killServer();
			}
		}
	}
	
	public String getTopology() {
		return netTopology.generateXML();
	}
	
	public void killServer() {
		try {
			activityObserver = null;
			// the server socket is missing if opening the port failed
			if (server != null) {
				server.close();
			}
			thrThis = null;
			writeActivity("killServer() ... stopped");
		} 
		catch (IOException ioe) {
			writeError(" killServer() io exception Error while stopping TCP server");
		}
	}
	
	public void writeActivity(String theActivity) {
		if (activityFlag) {
			garleVoServer.writeActivity("HttpServer > "+ theActivity);
		}
	}
	
	public void writeError(String theError) {
		if (errorFlag) {
			garleVoServer.writeActivity("HttpServer > ERROR "+ theError);
		}
	}
	
}
