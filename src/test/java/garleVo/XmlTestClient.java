package garleVo;

import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An XML socket program on loopback port 13000. Each received message is kept with the
 * characters that ended it (NUL, LF or CR LF).
 */
public class XmlTestClient implements Closeable {

	private final Socket socket;
	private final OutputStream out;
	private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

	public XmlTestClient() throws Exception {
		socket = new Socket(OscTestClient.HOST, 13000);
		out = socket.getOutputStream();
		Thread reader = new Thread(this::read);
		reader.setDaemon(true);
		reader.start();
	}

	/** Connects and takes the /temp/id message that comes first. */
	public static XmlTestClient connect() throws Exception {
		XmlTestClient client = new XmlTestClient();
		client.expect("/temp/id");
		return client;
	}

	/** Sends the text ended by NUL. */
	public void send(String text) throws Exception {
		out.write((text + "\0").getBytes());
		out.flush();
	}

	/**
	 * Sends MODE and takes the id and server list that it brings: twice for modes 1, 2 and 4,
	 * which the parser and the read loop both apply.
	 */
	public void mode(int mode) throws Exception {
		send("<OSCPACKET MODE=\"" + mode + "\"/>");
		for (int i = (mode == 0) ? 1 : 2; i > 0; i--) {
			expect("/temp/id");
			expect("/temp/server");
		}
	}

	/** The next message with its end, or null after the timeout. */
	public String receive(long millis) throws InterruptedException {
		return received.poll(millis, TimeUnit.MILLISECONDS);
	}

	/** The next message, which must contain the text. */
	public String expect(String text) throws InterruptedException {
		String message = receive(3000);
		if (message == null || !message.contains(text))
			throw new AssertionError("expected " + text + ", got " + message);
		return message;
	}

	/** Fails if a message arrives within half a second. */
	public void expectNothing() throws InterruptedException {
		String message = receive(500);
		if (message != null)
			throw new AssertionError("expected nothing, got " + message);
	}

	/** Closes the connection and gives the server time to drop the program. */
	public void close() {
		try {
			socket.close();
			Thread.sleep(300);
		} catch (Exception e) {
			// closed anyway
		}
	}

	private void read() {
		try {
			Reader in = new InputStreamReader(socket.getInputStream());
			StringBuilder message = new StringBuilder();
			int c;
			while ((c = in.read()) != -1) {
				message.append((char) c);
				if (c == 0 || c == '\n') {
					received.add(message.toString());
					message = new StringBuilder();
				}
			}
		} catch (Exception e) {
			// connection closed
		}
	}
}
