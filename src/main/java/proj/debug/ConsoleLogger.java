package proj.debug;

import android.util.Log;

/**
 * 控制台日志记录器。
 * <p>在安卓平台上，控制台日志可以用{@code LogCat}工具查看。
 * 在其它平台上，需要修改此日志记录器（如：实现基于System.out的记录器）。
 * <p>
 * The console logger.
 * <p>On Android platform,you can use {@code LogCat} to check the console logs.
 * Or you must create an other kind of {@code ConsoleLogger}(e.g. implement a {@code ConsoleLogger} based on
 * {@link System#out}).
 */
public class ConsoleLogger implements Logger {
    
    /**
     * Logging tags are the class that called the logging method.
     */
    private String getCaller() {
        StackTraceElement[] stacks = (new Throwable()).getStackTrace();
        // Index 0 is this method, 1 the logging method, 2 its caller.
        return stacks[2].getClassName();
    }
    
    @Override
    public void close() {
        // NOT USED
    }

    @Override
    public void debug(String message) {
        Log.d(getCaller(), message);
    }

    @Override
    public void error(String message) {
        Log.e(getCaller(), message);
    }

    @Override
    public void info(String message) {
        Log.i(getCaller(), message);
    }

    @Override
    public void warn(String message) {
        Log.w(getCaller(), message);
    }
}
