package proj.debug;

/**
 * 空日志记录器。
 * <p>有时，一些工具类仅仅需要记录调试信息，但是不打算输出日志。为了避免判空，使用空日志记录器作为对应工具类的
 * 默认日志记录器。
 * <p>
 * The NULL logger.
 * <p>Generally,some tools classes just record debugging informations,here we needn't to print them out.
 * For avoiding null judgment,we use a {@code NullLogger} as the default logger for the tool class.
 */
public class NullLogger implements Logger {

    /**
     * Every method discards its input. Callers can log unconditionally without null checks, and
     * close has nothing to release.
     */
    @Override
    public void debug(String message) {
        // NOT USED
    }

    @Override
    public void info(String message) {
        // NOT USED
    }

    @Override
    public void error(String message) {
        // NOT USED
    }

    @Override
    public void warn(String message) {
        // NOT USED
    }

    @Override
    public void close() {
        // NOT USED
    }
}
