package proj.debug;

/**
 * 日志记录器 / The logger every part of the game writes to.
 */
public interface Logger {

	void debug(String message);

	void info(String message);

	void warn(String message);

	void error(String message);

	void close();
}
