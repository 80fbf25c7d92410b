/*
 * JUnit tests that start a fresh server on a free port before each test and talk to it over raw
 * loopback sockets. Each test writes the request bytes first and only then calls waitForRequest,
 * so pending connections wait in the listen backlog and are handed out in connect order. Responses
 * are read until the server closes the socket and are checked against exact expected text.
 */
package rendadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SuperSimpleWebServerTest {
	private int m_port;
	private SuperSimpleWebServer m_server;

	@BeforeEach
	void open() throws IOException {
		// Port 0 makes the system pick a free port; the probe socket is closed at once so the
		// server can bind that number.
		try (ServerSocket free = new ServerSocket(0)) {
			m_port = free.getLocalPort();
		}
		m_server = new SuperSimpleWebServer(m_port, Logger.getLogger("test"));
	}

	@AfterEach
	void close() throws IOException {
		m_server.close();
	}

	// The connection waits in the server's backlog until waitForRequest() accepts it.
	private Socket send(String request) throws IOException {
		Socket client = new Socket(InetAddress.getLoopbackAddress(), m_port);
		client.setSoTimeout(5000);
		client.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
		return client;
	}

	private static String head(String statusLine, String contentType) {
		return "HTTP/1.1 " + statusLine + "\nCache-control: no-cache\ncontent-type: " + contentType + "\n\n";
	}

	@Test
	void getParsesUriAndQuery() throws IOException {
		try (Socket client = send("GET /p?a=1&k&c=b=c?d=2 HTTP/1.1\r\nHost: x\r\n\r\n");
				SuperSimpleWebServer.Request request = m_server.waitForRequest()) {
			assertEquals("/p", request.getUri());
			// Traced: "k" has no '=', so it maps to "", and "c=b=c?d=2" keeps only the text up to
			// the next '=', giving c=b and no entry for d.
			assertEquals(Map.of("a", "1", "k", "", "c", "b"), request.getParams());
		}
	}

	@Test
	void postJoinsFormBodyOntoQuery() throws IOException {
		// The lowercase header name in the second request checks that the length header is matched
		// regardless of case.
		try (Socket withQuery = send("POST /f?x=1 HTTP/1.1\r\nContent-Length: 3\r\n\r\ny=2");
				Socket withoutQuery = send("POST /f HTTP/1.1\r\ncontent-length: 7\r\n\r\nname=jo")) {
			try (SuperSimpleWebServer.Request request = m_server.waitForRequest()) {
				assertEquals("/f", request.getUri());
				assertEquals(Map.of("x", "1", "y", "2"), request.getParams());
			}
			try (SuperSimpleWebServer.Request request = m_server.waitForRequest()) {
				assertEquals("/f", request.getUri());
				assertEquals(Map.of("name", "jo"), request.getParams());
			}
		}
		// The body arrives in two pieces; Content-Length counts the two bytes of 'é', read in the default charset.
		try (Socket split = send("POST /f HTTP/1.1\r\nContent-Length: 9\r\n\r\nname")) {
			new Thread(() -> {
				try {
					Thread.sleep(200);
					// The pause lets the server read "name" first, so it has to keep reading until
					// the remaining five of the nine bytes arrive.
					split.getOutputStream().write("=joé".getBytes(StandardCharsets.UTF_8));
				} catch (Exception ex) {
				}
			}).start();
			try (SuperSimpleWebServer.Request request = m_server.waitForRequest()) {
				assertEquals(Map.of("name", new String("joé".getBytes(StandardCharsets.UTF_8))), request.getParams());
			}
		}
	}

	@Test
	void textAnswerHasStatusAndUtf16Body() throws IOException {
		try (Socket client = send("GET /x HTTP/1.1\r\n\r\n")) {
			try (SuperSimpleWebServer.Request.Writer writer = m_server.waitForRequest().getWriter(Status.NOT_FOUND)) {
				writer.write("héllo");
			}
			// readAllBytes ends only at end of stream, so this also checks that closing the writer
			// closes the connection.
			byte[] response = client.getInputStream().readAllBytes();
			String head = head("404 Not Found", "text/html");
			// The head is ASCII, so its character count equals its byte count and marks where the
			// body starts.
			assertEquals(head, new String(response, 0, head.length(), StandardCharsets.UTF_8));
			// The body is expected in UTF-16, with a newline after the written text.
			assertEquals("héllo\n", new String(response, head.length(), response.length - head.length(), StandardCharsets.UTF_16));
		}
	}

	@Test
	void binaryAnswerWritesOnlyTheGivenBytes() throws IOException {
		try (Socket client = send("GET /bytes HTTP/1.1\r\n\r\n")) {
			try (SuperSimpleWebServer.Request.BinaryWriter writer = m_server.waitForRequest().getBinaryWriter("image/png")) {
				// Only the first three of the four bytes are to be sent; the trailing '?' must not
				// appear.
				writer.write(new byte[] { 'h', 'i', '!', '?' }, 3);
			}
			assertEquals(head("200 OK", "image/png") + "hi!", new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void secondWriterIsRefused() throws IOException {
		try (Socket client = send("GET / HTTP/1.1\r\n\r\n");
				SuperSimpleWebServer.Request request = m_server.waitForRequest()) {
			request.getWriter(Status.OK);
			assertThrows(UnsupportedOperationException.class, () -> request.getWriter(Status.BAD_REQUEST));
		}
	}

	@Test
	void unparseableContentLengthClosesThatConnection() throws IOException {
		try (Socket bad = send("POST /a HTTP/1.1\r\nContent-Length: many\r\n\r\n");
				Socket good = send("GET /b HTTP/1.1\r\n\r\n");
				SuperSimpleWebServer.Request request = m_server.waitForRequest()) {
			assertEquals("/b", request.getUri());
			// A read of -1 means end of stream: the connection with the bad length was closed
			// while the next one was served.
			assertEquals(-1, bad.getInputStream().read());
		}
	}

	@Test
	void emptyOrBadRequestLineIsSkippedAndClosed() throws IOException {
		try (Socket empty = send("");
				Socket bad = send("GET /a\r\n\r\n");
				Socket good = send("GET /b HTTP/1.1\r\n\r\n")) {
			// Shutting down output gives the empty connection an end of stream, so the server sees
			// no request line rather than waiting for one.
			empty.shutdownOutput();
			try (SuperSimpleWebServer.Request request = m_server.waitForRequest()) {
				assertEquals("/b", request.getUri());
				assertEquals(-1, empty.getInputStream().read());
				assertEquals(-1, bad.getInputStream().read());
			}
		}
	}

	@Test
	void onlyOneRequestIsOpenAtATime() throws IOException {
		try (Socket first = send("GET /a HTTP/1.1\r\n\r\n");
				Socket second = send("GET /b HTTP/1.1\r\n\r\n")) {
			// Kept outside try-with-resources so the request stays open for the next call.
			SuperSimpleWebServer.Request request = m_server.waitForRequest();
			assertEquals("/a", request.getUri());
			assertThrows(PreviousConnectionNotClosed.class, () -> m_server.waitForRequest());
			// Closing only the writer is enough to release the request for the next wait.
			request.getWriter().close();
			try (SuperSimpleWebServer.Request next = m_server.waitForRequest()) {
				assertEquals("/b", next.getUri());
			}
		}
	}
}
