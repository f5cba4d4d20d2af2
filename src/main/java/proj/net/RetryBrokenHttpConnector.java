/*
 * Resumes an interrupted HTTP download on a background thread by requesting the remaining bytes
 * with a Range header. connect calls the callback's doSetup on the caller's thread, then starts a
 * thread whose run opens the connection. run reads the total size from Content-Range and the body
 * length from Content-Length, records the total on the DownloadEntity and hands the stream to the
 * StreamProcessor. The processor's boolean result selects doCompleted or doFailed; a 404 is
 * reported as doCompleted, and a header or I/O failure as doTimeout. setLogger must be called
 * before connect, since the logger is used unchecked.
 */
package proj.net;

import android.accounts.NetworkErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import proj.debug.Logger;
import proj.util.Util;

public class RetryBrokenHttpConnector implements Runnable {
        // =========================================================================
        // Private Constants
        // =========================================================================
        private static Logger logger = null;

        // =========================================================================
        // Fields
        // =========================================================================
        private DownloadEntity entity = null;
        private StreamProcessor processor = null;
        private Callback callback = null;

        // =========================================================================
        // Constructors
        // =========================================================================
        public RetryBrokenHttpConnector(DownloadEntity entity,
                        StreamProcessor processor, Callback callback) {
                // The entity is shared with the worker thread, which reads and updates its
                // downloaded size and sets its full size.
                this.entity = entity;
                this.processor = processor;
                this.callback = callback;
        }

        // =========================================================================
        // Methods
        // =========================================================================
        static public void connect(DownloadEntity entity,
                        StreamProcessor processor, Callback callback) {
                // Runs synchronously before the thread starts, so setup finishes before any other
                // callback can fire; callback may be null, and every use is guarded.
                if (callback != null)
                        callback.doSetup();

                logger.debug("retry broken http connect:" + entity.getUrl());
                new Thread(new RetryBrokenHttpConnector(entity, processor,
                                callback)).start();
        }

        // get the content length from the response, as the real download size
        private long getContentSize(HttpURLConnection conn)
                        throws NetworkErrorException {
                try {
                        // A missing header passes null to parseLong, and that, like a non-numeric
                        // value, becomes NetworkErrorException, which run reports as doTimeout.
                        String str = conn.getHeaderField("Content-Length");
                        return Long.parseLong(str);
                } catch (Exception e) {
                        throw new NetworkErrorException();
                }

        }

        // get the total size from the response, as the full file size
        private long getTotalSize(HttpURLConnection conn)
                        throws NetworkErrorException {
                try {
                        // For a header such as "bytes 999-4999/5000", the text after the slash
                        // gives 5000. Without the header, as when a server ignores Range,
                        // substring on null throws and a NetworkErrorException follows.
                        String str = conn.getHeaderField("Content-Range");
                        str = str.substring(str.indexOf('/') + 1);
                        return Long.parseLong(str);
                } catch (Exception e) {
                        throw new NetworkErrorException();
                }

        }

        static public void setLogger(final Logger logger) {
                RetryBrokenHttpConnector.logger = logger;
        }

        // =========================================================================
        // Implements Runnable
        // =========================================================================
        @Override
        public void run() {
                HttpURLConnection conn = null;
                try {
                        URL url = new URL(entity.getUrl());
                        long firstByte = 0;

                        // step back one byte before resuming
                        if (entity.getDownloadedSize() > 0) {
                                entity.addDownloadedSize(-1, true);
                        }
                        // firstByte is read after the adjustment above, so the Range start follows
                        // the adjusted count rather than the earlier one.
                        firstByte = entity.getDownloadedSize();

                        conn = (HttpURLConnection) url.openConnection();
                        // Connect timeout of 5000 ms. Hitting it raises an IOException, which is
                        // reported as doTimeout. A read that stalls 30000 ms raises one in the
                        // processor.
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(30000);
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("Charset", "UTF-8");
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        // Open-ended range: "bytes=999-" asks for everything from offset 999 to
                        // the end of the resource.
                        conn.setRequestProperty("RANGE", "bytes=" + firstByte + "-");
                        conn.connect();

                        // A missing file counts as completed, so the caller moves on instead of
                        // retrying.
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                                logger.warn("file:" + entity.getUrl()
                                                + " do not exist,skit it!");
                                if (callback != null)
                                        callback.doCompleted();
                        } else {
                                entity.startDownload();

                                // For other error statuses of 400 or above, getInputStream throws
                                // IOException, which ends in doTimeout.
                                InputStream is = conn.getInputStream();
                                long totalSize = getTotalSize(conn);
                                long downSize = getContentSize(conn);
                                long downloaded = entity.getDownloadedSize();
                                // Worked check: 999 bytes already held plus a Content-Length of
                                // 4001 should equal a total of 5000. A mismatch is only logged,
                                // and the download continues.
                                if (downloaded + downSize != totalSize) {
                                        logger.warn("may not a correct file downloaded size:"
                                                        + downloaded
                                                        + ",downloading size:"
                                                        + downSize + ",full size:" + totalSize);
                                }
                                entity.setFullSize(totalSize);

                                // The processor receives the same firstByte used in the Range
                                // header and the total size; its boolean result alone chooses
                                // between doCompleted and doFailed.
                                boolean ret = this.processor.process(is, null, firstByte,
                                                totalSize, callback);
                                is.close();

                                logger.debug("RetryBrokenHttpConnector result:" + ret);
                                if (callback != null) {
                                        if (ret)
                                                callback.doCompleted();
                                        else
                                                callback.doFailed();
                                }
                        }
                } catch (NetworkErrorException e) {
                        // NetworkErrorException is not an IOException, so it needs its own catch;
                        // header and connection failures both end in doTimeout, never doFailed.
                        logger.error(Util.expandException(e));
                        if (callback != null)
                                callback.doTimeout();
                } catch (IOException e) {
                        logger.error(Util.expandException(e));
                        if (callback != null)
                                callback.doTimeout();
                } finally {
                        // also closes the body when a header or the processor failed
                        if (conn != null)
                                conn.disconnect();
                }
        }
}
