package proj.exception;

/**
 * The storage has no room for a download.
 */
public class NotEnoughSpaceException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotEnoughSpaceException(String message) {
		super(message);
	}
}
