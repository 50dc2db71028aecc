/*
 * Turns client connect and disconnect events into dated activity lines printed through the server.
 */
package garleVo.observer;

import java.util.Date;

import garleVo.GarleVoServer;

/**
 * Writes a dated line for every client that connects or disconnects.
 */
public class ConnectionHistory {

	/**
	 * Made during GarleVoServer.init; getInstance returns the already assigned instance there, not
	 * a new one.
	 */
	private GarleVoServer garleVoServer = GarleVoServer.getInstance();

	public void clientConnecting(String theID, String theType) {
		write(theID, theType, "connected");
	}

	public void clientDisconnecting(String theID, String theType) {
		write(theID, theType, "disconnected");
	}

	private void write(String theID, String theType, String theEvent) {
		garleVoServer.writeActivity("ConnectionHistory > " + new Date() + " " + theType + " client " + theID + " " + theEvent);
	}
}
