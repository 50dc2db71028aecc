/*
 * Handles one accepted connection: parses the request, sends the response if one was built, then
 * closes both streams; HttpBridge closes the socket afterwards.
 */
package garleVo.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

class HttpConnection {
	InetAddress inetAddress;
	InputStream inputStream;
	OutputStream outputStream;
	HttpBridge httpBridge;

	HttpConnection(HttpBridge httpBridge, InetAddress ia, InputStream is, OutputStream os) {
		this.httpBridge = httpBridge;
		inetAddress = ia;
		inputStream = is;
		outputStream = os;
	}

	void handleRequest() { 
		try {
			HttpRequest httpRequest = new HttpRequest(httpBridge, inputStream);
			HttpResponse httpResponse = httpRequest.process();

			// Requests other than the topology GET produce null, so nothing is written.
			if (httpResponse != null) {
				httpResponse.send(outputStream);
			}
			inputStream.close();
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
