/*
 * Serves requests one at a time, forever, on the port given as the first argument. "/" answers
 * with an HTML form plus one paragraph per received parameter, "/bytes" answers with the five
 * bytes of "hello" as text/plain, and any other path gets a 404 naming it.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Logger;

import rendadex.Status;
import rendadex.SuperSimpleWebServer;

public class Example {
	public static void main(String[] args) throws IOException {
		SuperSimpleWebServer server = new SuperSimpleWebServer(Integer.parseInt(args[0]), Logger.getLogger("Example"));
		while (true) {
			SuperSimpleWebServer.Request request = server.waitForRequest();
			if (request.getUri().equals("/")) {
				SuperSimpleWebServer.Request.Writer writer = request.getWriter();
				writer.write("<html><body><form method=\"post\">");
				writer.write("<input name=\"name\"> <input name=\"age\"> <input type=\"submit\">");
				writer.write("</form>");
				for (Map.Entry<String, String> param : request.getParams().entrySet())
					writer.write(new StringBuilder("<p>").append(param.getKey()).append("=").append(param.getValue()).append("</p>").toString());
				writer.write("</body></html>");
			} else if (request.getUri().equals("/bytes")) {
				byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
				request.getBinaryWriter("text/plain").write(hello, hello.length);
			} else {
				request.getWriter(Status.NOT_FOUND).write(new StringBuilder("Nothing at ").append(request.getUri()).toString());
			}
			// The request must be closed before the next waitForRequest, which otherwise throws
			// PreviousConnectionNotClosed.
			request.close();
		}
	}
}
