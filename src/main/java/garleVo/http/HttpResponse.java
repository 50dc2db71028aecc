package garleVo.http;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

class HttpResponse {

  String body = null;

  HttpResponse(String body) {
	  this.body = body;
  }

  HttpResponse(int error, String body) {
	  this.body = body;
  }

  void send(OutputStream outputStream) {
	  PrintStream os = new PrintStream(new BufferedOutputStream(outputStream, 4096), false);
	  if (body != null) {
		  os.println(body);
		  os.flush();
	  }
  }
}
