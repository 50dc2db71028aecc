package garleVo;

import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

/**
 * Starts the server once per test JVM as main starts it, with a pipe as its standard input and
 * its standard output kept for the tests to read.
 */
public class ServerFixture {

	private static PipedOutputStream input;
	private static final StringBuffer output = new StringBuffer();

	public static synchronized void start() throws Exception {
		if (input != null)
			return;
		input = new PipedOutputStream();
		System.setIn(new PipedInputStream(input));
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				output.append((char) b);
			}

			public void write(byte[] b, int off, int len) {
				console.write(b, off, len);
				output.append(new String(b, off, len));
			}
		}, true));
		Thread main = new Thread(() -> GarleVoServer.main(new String[0]));
		main.setDaemon(true);
		main.start();
		waitFor(0, "HTTP Server started");
		waitFor(0, "OSC Server started");
		waitFor(0, "TCP Server started");
		waitFor(0, "NET Server started");
	}

	/** Where the output stands now. */
	public static int mark() {
		return output.length();
	}

	public static String since(int mark) {
		return output.substring(mark);
	}

	/** Waits up to 5 s for the text in the output after mark; returns the output after mark. */
	public static String waitFor(int mark, String text) throws InterruptedException {
		for (int i = 0; i < 100 && !since(mark).contains(text); i++)
			Thread.sleep(50);
		return since(mark);
	}

	/** Types "status" on the server's standard input and returns what it printed. */
	public static String status() throws Exception {
		int mark = mark();
		input.write("status\n".getBytes());
		input.flush();
		waitFor(mark, " names : ");
		Thread.sleep(200);
		return since(mark);
	}
}
