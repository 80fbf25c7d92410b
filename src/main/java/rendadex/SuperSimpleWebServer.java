/*
 * Serves HTTP one connection at a time over a blocking ServerSocket. waitForRequest accepts a
 * socket and reads the request line and headers. For POST it appends the body to the query string,
 * then wraps everything in a Request. The server keeps a single active Request, and a new wait
 * fails until that Request is closed. Each Request hands out one response writer, text or binary,
 * which sends the status line and headers as soon as it is created. Closing either writer closes
 * the Request and its socket and clears the active slot.
 */
package rendadex;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SuperSimpleWebServer implements Closeable {
	private int m_port;
	private Logger m_logger;
	private ServerSocket m_serverSocket;
	/**
	 * Set by the Request constructor and cleared by Request.close, so waitForRequest can refuse to
	 * start while a response is still open.
	 */
	private Optional<Request> m_activeRequest = Optional.empty();
	
	public class Request implements Closeable {
		private final Socket m_curSocket;
		
		public final String m_uri;
		public final Map<String, String> m_params;
		/**
		 * Stays empty until a writer is created; once it is set, both initialize methods refuse a
		 * second writer, so the headers go out only once.
		 */
		public Optional<Closeable> m_writer = Optional.empty();

		public Request(Socket socket, String uri) {
			super();
			m_curSocket = socket;
			// Any constructed Request becomes the active one, even one built outside
			// waitForRequest.
			m_activeRequest = Optional.of(this);
			// Splits at every question mark but uses only the first two pieces, e.g. "/a?x=1?y"
			// gives uri "/a" and params from "x=1".
			String[] uriParts = uri.split("\\?");
			m_uri = uriParts[0];
			m_params = (uriParts.length == 1)
					? new HashMap<>()
					: extractParams(uriParts[1]);
		}

		public String getUri() {
			return m_uri;
		}

		public Map<String, String> getParams() {
			return m_params;
		}

		private void initializeWriter(Status status) throws IOException {
			if(m_writer.isPresent())
				throw new UnsupportedOperationException();
			
			m_writer = Optional.of(new Writer(status.code(), status.text()));
		}
		
		private void initializeBinaryWriter(Status status, String contentType) throws IOException {
			if(m_writer.isPresent())
				throw new UnsupportedOperationException();
			
			m_writer = Optional.of(new BinaryWriter(status.code(), status.text(), contentType));
		}
		
		/**
		 * Unlike the no-argument overload, this always creates a writer, so it throws
		 * UnsupportedOperationException if any writer, text or binary, already exists.
		 */
		public Writer getWriter(Status status) throws IOException {
			initializeWriter(status);
			return (Writer) m_writer.get();
		}

		/**
		 * Reuses an existing writer; if that writer is a BinaryWriter, the cast throws
		 * ClassCastException.
		 */
		public Writer getWriter() throws IOException {
			if(!m_writer.isPresent())
				initializeWriter(Status.OK);
			
			return (Writer) m_writer.get();
		}
		
		public BinaryWriter getBinaryWriter() throws IOException {
			return getBinaryWriter("application/octet-stream");
		}
		
		/**
		 * The content type matters only on the first call; later calls return the existing writer
		 * whatever type is passed.
		 */
		public BinaryWriter getBinaryWriter(String contentType) throws IOException {
			if(!m_writer.isPresent()) 
				initializeBinaryWriter(Status.OK, contentType);
			
			return (BinaryWriter) m_writer.get();
		}
		
		public class Writer implements Closeable {
			private PrintWriter m_writer;

			public Writer(int status, String statusText) throws IOException {
				m_logger.log(Level.INFO, new StringBuilder("Server is writing response status ").append(status).toString());
				
				OutputStream output = m_curSocket.getOutputStream();
				m_writer = new PrintWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8), true);
				// The header text ends in a newline and println adds a line separator, which
				// produces the blank line that ends the header block.
				m_writer.println(new StringBuilder()
						.append("HTTP/1.1 ").append(status).append(" ").append(statusText).append("\n")
						.append("Cache-control: no-cache\n")
						.append("content-type: ").append("text/html").append("\n")
						.toString());
				// the body is written as UTF-16
				m_writer = new PrintWriter(new OutputStreamWriter(output, StandardCharsets.UTF_16), true);
			}

			public void write(String text) throws IOException {
				m_logger.log(Level.FINEST, new StringBuilder("Server is writing ").append(text).toString());
				m_writer.println(text);
			}

			@Override
			public void close() throws IOException {
				// Closing the writer ends the whole response by closing the socket.
				Request.this.close();
			}
		}

		public class BinaryWriter implements Closeable {
			
			public BinaryWriter(int status, String statusText, String contentType) throws IOException {
				m_logger.log(Level.INFO, new StringBuilder("Server is writing response status ").append(status).toString());
				
				OutputStream output = m_curSocket.getOutputStream();
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8), true);
				writer.println(new StringBuilder()
						.append("HTTP/1.1 ").append(status).append(" ").append(statusText).append("\n")
						.append("Cache-control: no-cache\n")
						.append("content-type: ").append(contentType).append("\n")
						.toString());
			}

			public void write(byte[] binary, int numBytesToWrite) throws IOException {
				m_logger.log(Level.FINEST, new StringBuilder("Server is writing ")
						.append(numBytesToWrite)
						.append(" bytes (out of ")
						.append(binary.length)
						.append(")").toString());
				// Writes straight to the socket stream; numBytesToWrite must not exceed
				// binary.length.
				m_curSocket.getOutputStream().write(binary, 0, numBytesToWrite);
			}

			@Override
			public void close() throws IOException {
				Request.this.close();
			}
		}
		
		@Override
		public void close() throws IOException {
			// The active slot is cleared only if it still points at this Request, so closing a
			// stale Request cannot clear a newer one.
			m_curSocket.close();
			if(m_activeRequest.isPresent() && (m_activeRequest.get() == this))
				m_activeRequest = Optional.empty();
		}
	}

	public SuperSimpleWebServer(int port, Logger logger) throws IOException {
		super();
		this.m_port = port;
		this.m_logger = logger;
		m_serverSocket = new ServerSocket(port);
	}

	public Request waitForRequest() throws IOException {
		// Callers must close the previous Request before waiting again.
		if(m_activeRequest.isPresent())
			throw new PreviousConnectionNotClosed();
		
		Optional<Socket> socket = Optional.empty();
		try {
			// Connections that end early or send a malformed first line or length are closed, and
			// the loop goes back to accept.
			while (true) {
				m_logger.log(Level.INFO, new StringBuilder("Server is listening on port ").append(m_port).toString());
				socket = Optional.of(m_serverSocket.accept());
				m_logger.log(Level.INFO, "New client connected");
	
				InputStream input = socket.get().getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));
	
				String line = reader.readLine();
				if (line == null) {
					m_logger.log(Level.WARNING, "Receive terminated");
					socket.get().close();
					continue;
				}
	
				m_logger.log(Level.INFO, new StringBuilder("Received ").append(line).toString());
	
				// The request line must have exactly three space-separated parts, e.g. "GET /x?a=1
				// HTTP/1.1", and the middle part becomes the uri.
				String[] firstLineParts = line.split(" ");
				if (firstLineParts.length != 3) {
					m_logger.log(Level.WARNING, new StringBuilder("Received illegal http protocol header ").append(line).toString());
					socket.get().close();
					continue;
				}
	
				// skip the headers, remembering only the content length
				int contentLength = 0;
				String contentLengthText = "";
				// Starts at the request line itself and stops at the first blank line or at end of
				// stream.
				while (!line.trim().isEmpty()) {
					if (line.toLowerCase().startsWith("content-length:")) {
						try {
							contentLengthText = line.substring("content-length:".length()).trim();
							contentLength = Integer.parseInt(contentLengthText);
						} catch (NumberFormatException ex) {
							// -1 marks an unparsable length so the check below drops the
							// connection; a literal negative value takes the same path.
							contentLength = -1;
						}
					}
	
					m_logger.log(Level.FINEST, new StringBuilder("Skipping ").append(line).toString());
					line = reader.readLine();
					if (line == null) {
						m_logger.log(Level.WARNING, new StringBuilder("Receive terminated ").append(String.join(" ", firstLineParts)).toString());
						break;
					}
				}
	
				if (contentLength < 0) {
					m_logger.log(Level.WARNING, new StringBuilder("Received illegal content length ").append(contentLengthText).toString());
					socket.get().close();
					continue;
				}
	
				// Methods other than POST are served from the uri alone, and any body is not read.
				if (!firstLineParts[0].equals("POST"))
					return new Request(socket.get(), firstLineParts[1]);
	
				if (contentLength == 0)
					return new Request(socket.get(), firstLineParts[1]);
	
				// POST body arguments are appended to the uri's query part
				StringBuilder body = new StringBuilder();
				// The buffer is capped at 8192 chars, so larger bodies take several passes.
				char[] buffer = new char[Math.min(contentLength, 8192)];
				int remaining = contentLength;
				do {
					// Reads at most the remaining count; remaining then drops by the encoded byte
					// size of what was read, e.g. two chars encoding to three bytes take 10 down
					// to 7.
					int numRead = reader.read(buffer, 0, Math.min(remaining, buffer.length));
					if (numRead < 0)
						break;
					body.append(buffer, 0, numRead);
					// Content-Length counts bytes, so the chars read are counted in the reader's charset.
					remaining -= new String(buffer, 0, numRead).getBytes().length;
				} while (remaining > 0);
	
				m_logger.log(Level.INFO, new StringBuilder("Args ").append(body).toString());
	
				// Uses "&" if the uri already has a query, else "?", e.g. "/f?a=1" with body "b=2"
				// becomes "/f?a=1&b=2".
				return new Request(socket.get(), new StringBuilder()
						.append(firstLineParts[1]).append(firstLineParts[1].contains("?") ? "&" : "?")
						.append(body).toString());
			}
		} catch(IOException ex) {
			// Any read error closes the accepted socket before the exception is rethrown.
			if(socket.isPresent())
				socket.get().close();
			m_logger.log(Level.WARNING, new StringBuilder()
					.append("Socket read error ")
					.append(ex.getMessage())
					.toString());
			throw ex;
		}
	}
	
	@Override
	public void close() throws IOException {
		// Closes only the listening socket; an active Request keeps its own socket until it is
		// closed.
		m_serverSocket.close();
	}

	private static Map<String, String> extractParams(String uriArgsPart) {
		Map<String, String> params = new HashMap<>();
		// Pairs are split on "&" and then "=". A pair with no "=" maps to "", later duplicates
		// overwrite earlier ones, and text after a second "=" is dropped, e.g. "a=1=2" gives a
		// mapped to "1".
		String[] args = uriArgsPart.split("\\&");
		
		for(String arg: args) {
			String[] argParts = arg.split("\\=");
			params.put(argParts[0], (argParts.length == 1) ? "" : argParts[1]);
		}
		
		return params;
	}
}
