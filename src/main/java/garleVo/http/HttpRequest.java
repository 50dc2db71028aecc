/*
 * Parses the first line of an HTTP request, skips the headers, and keeps the rest as the body
 * reader. Only a GET of /temp/topology yields a response, built from HttpBridge.getTopology; every
 * other method, and an empty request, leaves process returning null.
 */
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

		  // An empty or blank first line leaves method at NONE, so process returns null and
		  // nothing is sent.
		  if (requestLine == null || requestLine.trim().length() == 0) return;

		  StringTokenizer st = new StringTokenizer(requestLine);
		  String methodString = st.nextToken();
		  // the line "/temp/topology" or an HTTP/0.9 "GET /temp/topology" gets the body alone, HTTP/1.x
		  // a status line and headers too
		  if (st.countTokens() < 2)
			  noheaders = 1;
		  // The path token is consumed only when the method is GET, so "GET /temp/topology
		  // HTTP/1.0" becomes GET with headers, while "GET /other" stays NONE.
		  if (methodString.equals("/temp/topology")
				  || (methodString.equals("GET") && st.hasMoreTokens() && st.nextToken().equals("/temp/topology")))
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
		  String topology = httpBridge.getTopology();
		  return (noheaders != 0) ? new HttpResponse(topology) : new HttpResponse(200, topology);
	  } 
	  else return null;
  }
}
