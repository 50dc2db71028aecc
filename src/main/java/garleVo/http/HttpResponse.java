/*
 * Writes a response to a stream: status 0 sends only the body, any other status prepends an
 * HTTP/1.0 status line and a text/xml header.
 */
package garleVo.http;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

class HttpResponse {

  String body = null;
  int status = 0;	// 0: the body alone, without status line and headers

  HttpResponse(String body) {
	  this.body = body;
  }

  HttpResponse(int status, String body) {
	  this.status = status;
	  this.body = body;
  }

  void send(OutputStream outputStream) {
	  PrintStream os = new PrintStream(new BufferedOutputStream(outputStream, 4096), false);
	  if (body != null) {
		  if (status != 0) {
			  os.print("HTTP/1.0 " + status + " OK\r\nContent-Type: text/xml\r\n\r\n");
		  }
		  os.println(body);
		  // Needed because the PrintStream is buffered and does not flush on its own.
		  os.flush();
	  }
  }
}
