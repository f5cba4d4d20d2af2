package proj.exception;

/**
 * A zip archive that holds no entry.
 */
public class UnzipNoEntryException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnzipNoEntryException(String message) {
		super(message);
	}
}
