package garleVo;

import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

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
		for (int port : new int[] { 14000, 12401 })
			new Socket(OscTestClient.HOST, port).close();
	}
}
