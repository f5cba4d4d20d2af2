/*
 * Writes each log message as a timestamped line to a file and, when a delegate logger is given,
 * forwards the same message to it first. The constructor moves any existing file aside by putting
 * a timestamp into its name, then opens a fresh file; if that fails, writer stays null and only
 * the delegate receives messages. Each log method appends one line, ends it and flushes at once,
 * so the file holds every line written so far. I/O errors are reported to Android's log instead of
 * being thrown, and close shuts the delegate first and then the file.
 */
package proj.debug;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import proj.util.Util;

/**
 * 文件日志记录器。将日志同时输出到指定的日志文件和其他日志记录器（如有）。
 * <p>
 * The file logger.Save the logs to specified file-path and to another {@code Logger}, if one is given.
 */
public class FileLogger implements Logger {
    /**
     * Null when the file could not be created or opened; every method checks it before touching
     * the file.
     */
    private BufferedWriter writer;
    /**
     * Optional delegate, set only by the two-argument constructor after the file has been opened.
     */
    private Logger logger;
    /**
     * sdf formats the timestamp inside each line; tdf is the compact yyMMddHHmmss stamp put into
     * the name of a moved-aside log file.
     */
    private SimpleDateFormat sdf;
    private SimpleDateFormat tdf;

    /**
     * 用指定的保存日志文件路径创建文件日志记录器。已有的日志文件会被重命名。
     *
     * @param fpath
     *          日志文件路径名
     */
    public FileLogger(final String fpath) {
        writer = null;
        logger = null;
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        tdf = new SimpleDateFormat("yyMMddHHmmss");

        try {
            File file = new File(fpath);
            // Creates missing parent directories so that createNewFile below can succeed.
            file.getParentFile().mkdirs();
            if(file.exists())
                rename(file);
            // createNewFile returns false if a file still exists at the path, which leaves writer
            // null; otherwise the writer opens the new empty file without append.
            if(file.createNewFile()) {
                FileWriter fw = new FileWriter(file, false);
                writer = new BufferedWriter(fw);
            }
        } catch (IOException e) {
            Log.w(getCaller(), Util.expandException(e));
        }
    }

    /**
     * 用指定的日志记录器和保存日志文件路径创建文件日志记录器。
     *
     * @param log
     *          指定的日志记录器
     * @param fpath
     *          日志文件路径名
     */
    public FileLogger(final Logger log, final String fpath) {
        // The delegate is assigned only after this(fpath) returns, so errors while opening the
        // file go to Android's log and not to log.
        this(fpath);
        logger = log;
    }

    private String getCaller() {
        StackTraceElement[] stacks = (new Throwable()).getStackTrace();
        return stacks[2].getClassName();
    }

    private String getDatetime() {
        return sdf.format(new Date());
    }

    @Override
    public void close() {
        if(logger != null)
            logger.close();
        if(writer != null) {
            try {
                writer.flush();
                writer.close();
            } catch (IOException e) {
                Log.w(getCaller(), Util.expandException(e));
            }
        }
    }

    @Override
    public void debug(String message) {
        if(logger != null)
            logger.debug(message);
        if(writer != null) {
            try {
                // Each line reads [DEBG][yyyy-MM-dd HH:mm:ss]<calling class>:<message>; the other
                // levels use EROR, INFO and WARN in the same layout.
                writer.append("[DEBG][" + getDatetime() + "]" + getCaller() + ":" + message);
                writer.newLine();
                writer.flush();
            } catch (IOException e) {
                Log.w(getCaller(), Util.expandException(e));
            }
        }
    }

    @Override
    public void error(String message) {
        if(logger != null)
            logger.error(message);
        if(writer != null) {
            try {
                writer.append("[EROR][" + getDatetime() + "]" + getCaller() + ":" + message);
                writer.newLine();
                writer.flush();
            } catch (IOException e) {
                Log.w(getCaller(), Util.expandException(e));
            }
        }
    }

    @Override
    public void info(String message) {
        if(logger != null)
            logger.info(message);
        if(writer != null) {
            try {
                writer.append("[INFO][" + getDatetime() + "]" + getCaller() + ":" + message);
                writer.newLine();
                writer.flush();
            } catch (IOException e) {
                Log.w(getCaller(), Util.expandException(e));
            }
        }
    }

    /**
     * 已有日志文件重命名（在扩展名前加上时间戳）
     * @param srcFile 原始文件
     * @return 总是返回true
     */
    boolean rename(File srcFile){
        String path = srcFile.getAbsolutePath();

        int pos = srcFile.getAbsolutePath().lastIndexOf(".");
        // Timestamp goes before the last '.', e.g. "/logs/app.log" becomes "/logs/app" +
        // yyMMddHHmmss + ".log". A name without a '.' gets it at the end.
        if (pos <= path.lastIndexOf(File.separatorChar))
            pos = path.length();
        String newPath = path.substring(0, pos) + tdf.format(new Date()) + path.substring(pos);
        File destFile = new File(newPath);
        srcFile.renameTo(destFile);
        return true;
    }

    @Override
    public void warn(String message) {
        if(logger != null)
            logger.warn(message);
        if(writer != null) {
            try {
                writer.append("[WARN][" + getDatetime() + "]" + getCaller() + ":" + message);
                writer.newLine();
                writer.flush();
            } catch (IOException e) {
                Log.w(getCaller(), Util.expandException(e));
            }
        }
    }
}
