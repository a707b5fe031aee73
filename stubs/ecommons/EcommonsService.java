/**
* A stand-in for the eCommons SOAP authentication service, which can't be had here.
* It is not that service: it knows only the accounts given to it, and answers the
* AuthNRequest documents that EcommonsAuthenticationClient posts, for tests and the example.
*
* Start it with: java stubs/ecommons/EcommonsService.java PORT user:password ...
*/
package ecommons;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class EcommonsService implements HttpHandler {

	private Map<String, String> accounts = new HashMap<String, String>();

	public EcommonsService(String[] accounts) {
		for (int i = 0; i < accounts.length; i++) {
			int colon = accounts[i].indexOf(':');
			this.accounts.put(accounts[i].substring(0, colon), accounts[i].substring(colon + 1));
		}
	}

	// Starts the service on this machine (port 0 takes a free one) with accounts given as user:password.
	public static HttpServer start(int port, String[] accounts) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new EcommonsService(accounts));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("eCommons stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String reply;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
			String reqid = value(doc, "RequestId");
			String app = value(doc, "RequestApp");
			String pass = this.accounts.get(value(doc, "Id"));
			reply = "<AuthNResponse>" + element("RequestId", reqid) + element("RequestSignature", sha1Hex(app + reqid));
			if ( pass != null && pass.equals(value(doc, "Password")) )
				reply += element("StatusCode", "2000") + element("StatusCodeCategory", "Success") + element("StatusMessage", "Authenticated");
			else
				reply += element("StatusCode", "3000") + element("StatusCodeCategory", "Failure") + element("StatusMessage", "Invalid user name or password");
			reply += "</AuthNResponse>";
		}
		catch (Exception e) {
			status = 400;
			reply = "bad request: " + e.getMessage();
		}
		byte[] body = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "text/xml" : "text/plain") + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// The URL-decoded text of the first element of that name; an error when there is none.
	private static String value(Document doc, String name) throws Exception {
		Node node = doc.getElementsByTagName(name).item(0);
		if ( node == null )
			throw new Exception(name + " is missing");
		return URLDecoder.decode(node.getTextContent().trim(), "UTF-8");
	}

	// URL-encoded, like the request's values, which also keeps the markup out of them.
	private static String element(String name, String value) throws Exception {
		return "<" + name + ">" + URLEncoder.encode(value, "UTF-8") + "</" + name + ">";
	}

	private static String sha1Hex(String s) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < digest.length; i++)
			hex.append(String.format("%02x", digest[i]));
		return hex.toString();
	}
}
