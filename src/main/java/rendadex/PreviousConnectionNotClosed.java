/*
 * Checked I/O exception that waitForRequest throws while the previously returned request is still
 * open.
 */
package rendadex;

import java.io.IOException;

public class PreviousConnectionNotClosed extends IOException {
	private static final long serialVersionUID = 1L;
}
