/*
 * Exercises EcommonsAuthenticationClient against local HTTP servers. Each server is either an
 * EcommonsService, which checks real accounts, or a canned server built by serving, which echoes
 * the request's id and signature into a fixed reply. Every server goes through started so it lands
 * in servers, and stopServers shuts them all after each test. Tests call authenticate and then
 * read the client's getters, which report the latest call even when one client is reused.
 */
package edu.harvard.med.cbmi.auth.ecommons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ecommons.EcommonsService;

public class EcommonsAuthenticationClientTest {

	/**
	 * Filled by started, including the servers made inside serving, so no test leaves a port bound
	 * after it ends.
	 */
	private List<HttpServer> servers = new ArrayList<HttpServer>();

	@After
	public void stopServers() {
		// A delay of 0 stops each server without waiting for open exchanges.
		for (HttpServer server : this.servers)
			server.stop(0);
	}

	@Test
	public void emptyUserOrPassIsRefusedBeforeAnyRequest() {
		EcommonsAuthenticationClient client = new EcommonsAuthenticationClient(null, null);

		// A user of only spaces counts as empty, and no URL is set here, so both refusals happen
		// without any request.
		assertFalse(client.authenticate("  ", "secret"));
		assertEquals("user can't be empty", client.getResponseMessage());

		assertFalse(client.authenticate("alice", ""));
		assertEquals("pass can't be empty", client.getResponseMessage());
	}

	@Test
	public void loginSucceedsForEachAccount() throws Exception {
		// Port 0 lets the service take a free port; the second password holds &, a space and
		// markup characters, to check that they survive encoding.
		EcommonsAuthenticationClient client = client(started(EcommonsService.start(0, new String[] { "alice:secret", "bob:p&ss w<rd>" })));

		assertTrue(client.authenticate("alice", "secret"));
		assertEquals("2000", client.getResponseCode());
		assertNotNull(client.getRequestId());
		assertEquals(client.getRequestId(), client.getResponseId());
		assertEquals(client.getRequestSignature(), client.getResponseSignature());
		// Spaces show as + because request values are URL-encoded, the form EcommonsService
		// decodes.
		assertTrue(client.getRequestXml().contains("<RequestApp>Default+CBMI+Client+Application</RequestApp>"));
		assertTrue(client.getRequestXml().contains("<Issuer>Orchestra_ATTR_CLIENT</Issuer>"));
		// The request XML the client keeps masks the password, so the plain password never appears
		// in it.
		assertTrue(client.getRequestXml().contains("<Password>XXXXXXXX</Password>"));
		assertFalse(client.getRequestXml().contains("secret"));

		assertTrue(client.authenticate("bob", "p&ss w<rd>"));
		assertEquals("2000", client.getResponseCode());
		assertFalse(client.getRequestXml().contains("p%26ss"));
	}

	@Test
	public void wrongPasswordAndUnknownUserFail() throws Exception {
		EcommonsAuthenticationClient client = client(started(EcommonsService.start(0, new String[] { "alice:secret" })));

		assertFalse(client.authenticate("alice", "wrong"));
		assertEquals("3000", client.getResponseCode());
		assertEquals("Failure", client.getResponseCategory());
		assertEquals("Invalid user name or password", client.getResponseMessage());

		assertFalse(client.authenticate("mallory", "secret"));
		assertEquals("3000", client.getResponseCode());
	}

	@Test
	public void unreachableServiceAndHttpErrorFail() throws Exception {
		// Binding to port 0 and closing the socket again yields a local port nothing listens on,
		// so the connection is refused.
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		closed.close();
		EcommonsAuthenticationClient client = new EcommonsAuthenticationClient(null, null);
		client.setUrl("http://127.0.0.1:" + closed.getLocalPort() + "/");
		assertFalse(client.authenticate("alice", "secret"));
		assertEquals("authentication service http error", client.getResponseMessage());

		client = client(serving(500, "unavailable"));
		assertFalse(client.authenticate("alice", "secret"));
		assertEquals("authentication service http error", client.getResponseMessage());
	}

	@Test
	public void responseMustBeXmlWithTheRequestIdAndSignature() throws Exception {
		EcommonsAuthenticationClient client = client(serving(200, "not xml"));
		assertFalse(client.authenticate("alice", "secret"));
		assertEquals("authentication service response parsing error", client.getResponseMessage());

		// This reply keeps the literal id 1 while SIG is still echoed, so only the id check fails;
		// the next case does the reverse for the signature.
		client = client(serving(200, reply("1", "SIG", "2000")));
		assertFalse(client.authenticate("alice", "secret"));
		assertEquals("ok (request id does not match that in response)", client.getResponseMessage());

		client = client(serving(200, reply("ID", "0", "2000")));
		assertFalse(client.authenticate("alice", "secret"));
		assertEquals("ok (request signature does not match that in response)", client.getResponseMessage());
	}

	@Test
	public void statusCode2111AndAnEmptyMessageAlsoAuthenticate() throws Exception {
		EcommonsAuthenticationClient client = client(serving(200, reply("ID", "SIG", "2111")));
		assertTrue(client.authenticate("alice", "secret"));

		// An empty StatusMessage element still authenticates, and the client then reports a null
		// message.
		client = client(serving(200, reply("ID", "SIG", "2000").replace("<StatusMessage>ok</StatusMessage>", "<StatusMessage/>")));
		assertTrue(client.authenticate("alice", "secret"));
		assertNull(client.getResponseMessage());
	}

	private HttpServer started(HttpServer server) {
		this.servers.add(server);
		return server;
	}

	private EcommonsAuthenticationClient client(HttpServer server) {
		EcommonsAuthenticationClient client = new EcommonsAuthenticationClient(null, null);
		client.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/wsAuthenticate.asp");
		return client;
	}

	/**
	 * Builds a response whose ID and SIG placeholders serving replaces with the request's own
	 * values.
	 */
	private static String reply(String id, String sig, String code) {
		return "<r><RequestId>" + id + "</RequestId><RequestSignature>" + sig + "</RequestSignature><StatusCode>" + code
			+ "</StatusCode><StatusCodeCategory>Success</StatusCodeCategory><StatusMessage>ok</StatusMessage></r>";
	}

	// Answers every request with this status and body, ID and SIG in it replaced by the request's own.
	private HttpServer serving(final int status, final String reply) throws IOException {
		HttpServer server = started(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The \A delimiter makes next return the whole body in one token.
				String request = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
				Matcher id = Pattern.compile("<RequestId>(.*)</RequestId>").matcher(request);
				// The request carries its signature in a Signature element, which the reply echoes
				// back under RequestSignature.
				Matcher sig = Pattern.compile("<Signature>(.*)</Signature>").matcher(request);
				id.find();
				sig.find();
				// ID is replaced before SIG, so in reply("1", "SIG", "2000") only the signature is
				// filled in and the id stays 1.
				byte[] body = reply.replace("ID", id.group(1)).replace("SIG", sig.group(1)).getBytes("UTF-8");
				exchange.sendResponseHeaders(status, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}
