package proj.net;

import proj.debug.Logger;

/**
 * Base of the stream processors. The logger is private so that subclasses nested in a state keep
 * seeing the state's own logger field.
 */
public abstract class BaseStreamProcessor implements StreamProcessor {

	private Logger logger;

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
}
