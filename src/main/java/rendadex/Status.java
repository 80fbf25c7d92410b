/*
 * HTTP status codes paired with reason phrases; the tests expect both in the status line, as in
 * "404 Not Found".
 */
package rendadex;

public enum Status {
	OK(200, "OK"),
	BAD_REQUEST(400, "Bad Request"),
	NOT_FOUND(404, "Not Found"),
	INTERNAL_SERVER_ERROR(500, "Internal Server Error");

	private final int m_code;
	private final String m_text;

	private Status(int code, String text) {
		m_code = code;
		m_text = text;
	}

	public int code() {
		return m_code;
	}

	public String text() {
		return m_text;
	}
}
