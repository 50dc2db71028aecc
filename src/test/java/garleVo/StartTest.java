/*
 * Checks that each listener answers on its port and that starting the OSC and TCP servers again
 * keeps the running programs. It also runs a second server process to see that, with every port
 * taken, each listener stops and reports it.
 */
package garleVo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import garleVo.osc.OscServer;
import garleVo.tcp.TcpServer;

public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void listenersAnswerOnTheirPorts() throws Exception {
		OscTestClient osc = new OscTestClient();
		osc.send("/temp/connect/" + osc.port);
		String id = (String) osc.expect("/temp/id").args.get(0);
		assertTrue(id, id.matches(GarleVoServer.getInstance().getNetManagerID() + "_\\d+"));
		osc.close();
		XmlTestClient.connect().close();
		// A TCP connect that succeeds shows the link and topology listeners are up.
		for (int port : new int[] { 14000, 12401 })
			new Socket(OscTestClient.HOST, port).close();
	}

	@Test
	public void startingAgainKeepsTheListenersAndPrograms() throws Exception {
		OscTestClient osc = OscTestClient.connect("again", "/againfreq");
		XmlTestClient xml = XmlTestClient.connect();
		// start on servers that are already running; the queries below show both kinds of program
		// are still registered and answered.
		OscServer.getInstance().start();
		TcpServer.getInstance().start();
		Thread.sleep(500);
		osc.send("/temp/getreceivers/" + osc.port, "/againfreq");
		osc.expect("/temp/receivers");
		xml.send("<OSCPACKET><TEMP GETRECEIVERS=\"/againfreq\"/></OSCPACKET>");
		xml.expect("<ARG TYPE=\"s\" VALUE=\"again\"/>");
		osc.close();
		xml.close();
	}

	/** A second server on this host finds every port taken: each listener stops and says so. */
	@Test(timeout = 20000)
	public void portsInUseStopTheListeners() throws Exception {
		// Runs main from target/classes in a new JVM with empty input and stderr merged;
		// readAllBytes returns once the process closes its output, bounded by the 20 s test
		// timeout.
		Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"garleVo.GarleVoServer").redirectInput(new File("/dev/null")).redirectErrorStream(true).start();
		String output = new String(second.getInputStream().readAllBytes());
		assertTrue(output, output.contains("GarleVoServer > OSC server stopped."));
		assertTrue(output, output.contains("netManager >  killServer() ... stopped"));
		assertFalse(output, output.contains("NullPointerException"));
	}
}
