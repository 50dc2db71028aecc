package garleVo.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

class HttpRequest {

  private static final int NONE = -1;
  private static final int HEAD = 0;
  private static final int GET = 1;
  private static final int POST = 2;
  private static final int PUT = 3;

  int method = NONE;
  HttpBridge httpBridge;
  int noheaders = 0;
  BufferedReader body;

  HttpRequest(HttpBridge httpBridge, InputStream inputStream) {
	  this.httpBridge = httpBridge;
	  try { 
		  BufferedReader is = new BufferedReader(new InputStreamReader(inputStream));
		  String requestLine = is.readLine();

		  if (requestLine == null) return;

		  StringTokenizer st = new StringTokenizer(requestLine);
		  String methodString = new String(st.nextToken());
		  if (methodString.equals("/temp/topology"))
			  method = GET;
		  else if (methodString.equals("HEAD"))
			  method = HEAD;
		  else if (methodString.equals("POST"))
			  method = POST;
		  else if (methodString.equals("PUT"))
			  method = PUT;

		  // skip the headers up to the empty line
		  while (((requestLine = is.readLine()) != null) && requestLine.length() != 0) {
		  }
		  body = is;
	  } catch (IOException e) {
		  System.err.println("Tyba:  Wrong request: " + e);
	  }
  }

  HttpResponse process() {
	  if (method == GET) {
		  StringBuffer theOutputBuffer = new StringBuffer(httpBridge.getTopology());
		  HttpResponse theHttpResponse = new HttpResponse(theOutputBuffer.toString());
		  return theHttpResponse;
	  } 
	  else return null;
  }
}
