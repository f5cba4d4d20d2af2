/*
 * Downloads one resource over HTTP in several byte-range partitions at once and resumes from
 * partition files left by earlier runs. A new thread first asks the server for the total size,
 * then lists existing partition files or creates fresh ranges, and queues one
 * PartitionDownloadTask per partition on a thread pool. Each task streams its range into a temp
 * file through PartitionDownloadStreamProcessor, renames it to a part file, and asks needMerge
 * whether every partition is done. The single task that wins needMerge concatenates the parts into
 * the final file. All tasks share one disconnect counter: a successful read resets it, and each
 * network failure advances it until the retry limit turns the failure into a timeout callback.
 */
package proj.net;

import android.accounts.NetworkErrorException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import proj.core.GameApplication;
import proj.core.Processible;
import proj.core.ThreadPool;
import proj.debug.Logger;
import proj.entry.Constant;
import proj.exception.NotEnoughSpaceException;
import proj.syjt.ResUpdateView;
import proj.util.Util;

public class MultiThreadRetryBrokenHttpConnector implements Runnable,
		Constant {

	private static final int BUFFER_SIZE = 10240; // 10k
	private static Logger logger;
	private DownloadEntity entity;
	private ThreadPool<PartitionDownloadTask> threadPool;
	private Callback callback;
	private int maxThreadNum;
	private int disconnectCounter;
	private int retryConnectMax;
	private long partitionCritical;
	private ArrayList<MultiDownloadPartition> parts;
	/**
	 * Zero-length array used only as a monitor; it guards the merge decision in needMerge and the
	 * temp-to-part renames.
	 */
	private byte[] lock; // 池内同步锁
	private long start;
	private long end;
	/**
	 * Set once under lock by needMerge so that at most one task performs the merge, even when
	 * several finish at the same moment.
	 */
	private boolean hasMerging;

	public MultiThreadRetryBrokenHttpConnector(GameApplication application,
			DownloadEntity entity, Callback callback) {
		this.entity = entity;
		this.callback = callback;
		maxThreadNum = application.getInteger("MAX_DOWNLOAD_THREAD");
		partitionCritical = application.getInteger("PARTITION_CRITICAL");
		// The static logger is handed to the pool here, so setLogger has to be called before any
		// instance is built.
		threadPool = new ThreadPool<PartitionDownloadTask>(maxThreadNum, logger);
		this.threadPool.init();
		parts = null;
		lock = new byte[0];
		start = end = 0;
		hasMerging = false;
		disconnectCounter = 0;
		retryConnectMax = application
				.getInteger("MAX_RETRY_CONNECT");
	}

	/**
	 * 多线程断点重连下载
	 * 
	 * @param application
	 * @param entity
	 *            资源下载相关信息实体
	 * @param callback
	 *            下载状态回调
	 */
	public static void connect(GameApplication application,
			DownloadEntity entity, Callback callback) {
		// doSetup runs on the caller's thread before any network work; every later callback fires
		// from the download thread or a pool worker.
		if (callback != null) {
			callback.doSetup();
		}
		logger.debug("multi-threads retry broken http connect:"
				+ entity.getUrl());
		new Thread(new MultiThreadRetryBrokenHttpConnector(application, entity,
				callback)).start();
	}

	// url,Range:bytes=start-end
	private HttpURLConnection createHttpConnection(long start, long end)
			throws NetworkErrorException {
		try {
			HttpURLConnection connect = (HttpURLConnection) new URL(
					entity.getUrl()).openConnection();
			connect.setConnectTimeout(5000);
			connect.setRequestMethod("GET");
			connect.setRequestProperty("Charset", "UTF-8");
			connect.setRequestProperty("Connection", "Keep-Alive");
			// An end of -1 asks for an open-ended range ("bytes=0-"); otherwise end is inclusive,
			// so callers pass an exclusive partition end minus one.
			if (end == -1) {
				connect.setRequestProperty("RANGE", "bytes=" + start + "-");
			} else {
				connect.setRequestProperty("RANGE", "bytes=" + start + "-"
						+ end);
			}
			logger.debug("start connect:" + entity.getUrl());
			connect.connect();
			logger.debug("end connect:" + entity.getUrl());
			return connect;
		} catch (IOException e) {
			// IO failures are wrapped so the shared retry counter treats them like any other
			// network error.
			throw new NetworkErrorException(e);
		}

	}

	private long getContentSize(HttpURLConnection connect)
			throws NetworkErrorException {
		try {
			// A missing header gives a null to parseLong, and that failure also surfaces as
			// NetworkErrorException, which the task retries.
			return Long.parseLong(connect
					.getHeaderField("Content-Length"));
		} catch (Exception ex) {
			throw new NetworkErrorException();
		}
	}

	/**
	 * Probes with an open range from byte 0; a 404 returns -1, which run treats as "nothing to
	 * download" rather than an error.
	 */
	private long getTotalSize() throws NetworkErrorException {
		HttpURLConnection connect = createHttpConnection(0, -1);
		try {
			if (connect.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				return -1;
			} else {
				return getTotalSize(connect);
			}
		} catch (IOException e) {
			throw new NetworkErrorException(e);
		} finally {
			// only the headers are needed
			connect.disconnect();
		}
	}

	private long getTotalSize(HttpURLConnection connect)
			throws NetworkErrorException {

		long totalSize = 0;
		try {
			// The total is read from after the '/' in Content-Range, for example "bytes
			// 0-126975/126976" gives 126976; without that header the parse throws and the probe
			// counts as a failed connection.
			String range = connect.getHeaderField("Content-Range");
			// Content-Range: bytes 0-126975/126976
			int idx = range.indexOf('/');
			totalSize = Long.parseLong(range.substring(idx + 1));
		} catch (Exception ex) {
			throw new NetworkErrorException();
		}
		return totalSize;
	}

	/**
	 * Rebuilds partition state from disk and adds each partition's downloaded bytes to the entity,
	 * so progress resumes from what is already saved.
	 */
	private ArrayList<MultiDownloadPartition> listDownloadingParts() {
		new File(entity.getSaveDir()).mkdirs();
		String[] files = Util.fileList(entity.getSaveDir());
		ArrayList<MultiDownloadPartition> parts = new ArrayList<MultiDownloadPartition>();
		nextFile: for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i];
			if (name.startsWith(entity.getFileprefix())
					&& (MultiDownloadPartition.isPartitionFile(name) || MultiDownloadPartition
							.isPartitionTempFile(name))) {
				// 排重,优先选取part文件
				MultiDownloadPartition exist = null;
				for (MultiDownloadPartition part : parts) {
					// A temp file whose partition is already listed is dropped, while a finished
					// part file replaces a listed entry; this keeps one entry per partition and
					// prefers finished part files.
					if (part.samePartition(name)) {
						if (MultiDownloadPartition.isPartitionTempFile(name)) {
							logger.warn("has listed partition file:"
									+ part.getOriginFilename() + ",ignore:"
									+ name + "!");
							continue nextFile;
						}
						exist = part;
					}
				}
				if (exist != null) {
					// the part file replaces the partition listed before
					logger.warn("has listed partition file:"
							+ exist.getOriginFilename() + ",replace with:"
							+ name + "!");
					// The replaced entry's bytes were already counted, so they are subtracted
					// before the new entry adds its own, which prevents double counting.
					entity.addDownloadedSize(-exist.getDownloadedSize(), true);
					parts.remove(exist);
				}
				try {
					MultiDownloadPartition part = new MultiDownloadPartition(
							entity.getSaveDir(), name);
					parts.add(part);
					entity.addDownloadedSize(part.getDownloadedSize(), true);
				} catch (IOException e) {
					// A file the partition constructor rejects is left on disk and not scheduled.
					logger.warn(name + "is a invalid partition file,skip it!");
					continue;
				}
			}
		}
		return parts;
	}

	/**
	 * Precondition: every partition is finished and parts is filled; each part file is appended to
	 * the entity's temp file after skipping its header bytes.
	 */
	private void mergeAllPartition() throws IOException {
		logger.debug("mergeAllPartition");
		byte[] buffer = new byte[BUFFER_SIZE];
		BufferedOutputStream out = null;
		FileInputStream in = null;
		int len;
		long count = 0;// 用于计算合并的文件写入量
		File file = new File(entity.getTempPath());// 临时文件
		int size = parts.size();
		out = new BufferedOutputStream(new FileOutputStream(file));
		// Sorting by the partitions' natural ordering decides the order of the concatenation, so
		// the ordering must follow byte position in the resource.
		Collections.sort(parts);
		for (int idx = 0; idx < size; idx++) {
			MultiDownloadPartition part = parts.get(idx);
			logger.debug("merge(" + idx + "/" + size + "):"
					+ part.getRealPath());
			in = new FileInputStream(part.getRealPath());
			in.skip(part.getHeaderOffset());
			do {
				len = in.read(buffer);
				if (len > 0) {
					out.write(buffer, 0, len);
					out.flush();
					count += len;
				}
			} while (len != -1);
			in.close();
		}
		logger.debug("merge byte count:" + count);
		out.close();
		// Part files are deleted only after the merged file has been renamed to its final path.
		if (!file.renameTo(new File(entity.getRealPath()))) {
			throw new IOException("rename " + file + " failed");
		}
		for (MultiDownloadPartition part : parts) {
			new File(part.getRealPath()).delete();
		}
	}

	private boolean needMerge() {
		synchronized (lock) {
			for (MultiDownloadPartition part : parts) {
				// Any unfinished partition returns false before the flag is touched, so an early
				// caller cannot claim the merge.
				if (!part.isAlreadyDownloaded()) {
					return false;
				}
			}
			if (!hasMerging) {
				hasMerging = true;
				return true;
			}
			return false;
		}
	}

	/**
	 * Counts every failure from the probe and from all partition tasks together; with a limit of
	 * 3, the fourth failure since the last reset returns true.
	 */
	private synchronized boolean reachDisconnectedLimit() {
		++disconnectCounter;
		return disconnectCounter > retryConnectMax;
	}

	// 重命名part文件
	private boolean rename(MultiDownloadPartition part) throws IOException {
		File tmp = new File(part.getTempPath());
		File part_f = new File(part.getRealPath());
		// An old part file at the target path is removed first, so the rename does not run into an
		// existing file.
		if (part_f.exists()) {
			part_f.delete();
		}
		synchronized (lock) {
			// If the rename fails, the code falls back to copying and then deleting the temp file;
			// a failed copy is rethrown, so the method either returns true or throws.
			if (!tmp.renameTo(part_f)) {
				logger.warn("rename part from:" + part.getTempPath() + " to:"
						+ part.getRealPath()
						+ " failed, will use copyFile...");
				try {
					Util.copyFile(tmp, part_f);
					if (!tmp.delete()) {
						logger.warn("part's tmp file "
								+ tmp.getAbsolutePath() + " delete failed!");
					}
					logger.debug("copy part from:" + part.getTempName()
							+ " to:" + part.getRealName());
				} catch (IOException e) {
					logger.error("copy part file from:" + part.getTempPath()
							+ " to:" + part.getRealPath() + " failed, for"
							+ e.toString());
					throw e;
				}

			} else {
				logger.debug("rename part from:" + part.getTempName() + " to:"
						+ part.getRealName());
			}
			return true;
		}

	}

	private synchronized void resetDisconnectCounter() {
		disconnectCounter = 0;
	}

	public static void setLogger(Logger logger) {
		MultiThreadRetryBrokenHttpConnector.logger = logger;
	}

	@Override
	public void run() {
		logger.debug("MultiThreadRetryBrokenHttpConnector run");
		long size = 0;
		boolean retry = true;
		try {
			// Retries the size probe with no delay until it succeeds or the shared counter passes
			// the limit, which rethrows into the timeout branch below.
			while (retry) {
				try {
					size = getTotalSize();
					resetDisconnectCounter();
					retry = false;
				} catch (NetworkErrorException ex) {
					if (reachDisconnectedLimit()) {
						throw ex;
					}
				}
			}
			if (size == -1) {
				logger.warn("file:" + entity.getUrl()
						+ " do not exist,skit it!");
				// A missing resource is reported as completed, so callers move on without a
				// failure.
				if (callback != null) {
					callback.doCompleted();
				}
			} else {
				entity.setFullSize(size);
				int partCount = MultiDownloadPartition
						.getPartitionCount(size, partitionCritical);
				parts = listDownloadingParts();
				logger.debug(size + "," + partitionCritical
						+ ",listDownloadingParts:" + parts.size()
						+ ",partCount:" + partCount);
				// Fresh ranges are half-open [start, end); for example, size 25 with a critical
				// size of 10 gives [0,10), [10,20) and [20,25), assuming getPartitionCount returns
				// 3.
				if (parts.size() == 0) {
					for (int idx = 0; idx < partCount; idx++) {
						String name = MultiDownloadPartition
								.getPartitonFilename(entity.getFileprefix(),
										idx);
						long start = idx * partitionCritical;
						long end = Math.min((idx + 1) * partitionCritical, size);
						MultiDownloadPartition part = new MultiDownloadPartition(
								entity.getSaveDir(), name, start,
								end);
						parts.add(part);
					}

				}

				// A mismatch is only logged; the partitions found on disk are downloaded as they
				// are.
				if (parts.size() != partCount) {
					logger.warn("the count of parts(" + partCount
							+ ") is not equal the file count(" + parts.size()
							+ ") found from:" + entity.getSaveDir());
				}

				for (MultiDownloadPartition part : parts) {
					this.threadPool.put(new PartitionDownloadTask(part));
				}
				// The start time feeds the elapsed-time log written by whichever task merges.
				start = System.currentTimeMillis();
				this.entity.startDownload();
				this.threadPool.start();
			}

		} catch (NetworkErrorException ex) {
			logger.error(Util.expandException(ex));
			this.threadPool.close();
			if (callback != null) {
				callback.doTimeout();
			}
		} catch (IOException e) {
			logger.error(Util.expandException(e));
			this.threadPool.close();
			if (callback != null) {
				callback.doFailed();
			}
		}
	}

	/**
	 * Pool work item for one partition; a failed task can requeue itself or be replaced by a new
	 * task for the same partition.
	 */
	private class PartitionDownloadTask implements Processible {

		private MultiDownloadPartition part;

		public PartitionDownloadTask(MultiDownloadPartition part) {
			this.part = part;
		}

		@Override
		public void process() {
			// A partition loaded from a finished part file needs no network work; the task only
			// takes part in the merge check so that a fully resumed download still completes.
			if (this.part.isPartitionFile()) {
				logger.warn(this.part + " has downloaded,skip to check merge!");
				if (needMerge()) {
					try {
						mergeAllPartition();
						threadPool.close();
						if (callback != null) {
							callback.doCompleted();
						}
						end = System.currentTimeMillis();
						logger.info("Merge finish,use time:" + (end - start));
					} catch (IOException e) {
						logger.error(Util.expandException(e));
						threadPool.close();
						if (callback != null) {
							callback.doFailed();
						}
					}

				}
			} else {
				logger.debug("process:" + part);
				try {

					boolean res = false;
					PartitionDownloadStreamProcessor processor = new PartitionDownloadStreamProcessor(
							part);
					// Resumes at start plus downloaded bytes and passes end minus one, because
					// HTTP range ends are inclusive while partition ends are exclusive.
					if (!part.finished()) {
						HttpURLConnection connect = createHttpConnection(
								part.getStart() + part.getDownloadedSize(),
								part.getEnd() - 1);
						InputStream in = null;
						long tmpSize = -1;
						try{
							in = connect.getInputStream();
							tmpSize = getContentSize(connect);
							// Reaching the response body counts as a good connection and clears
							// the shared failure count.
							resetDisconnectCounter();// 重置计数器
						}catch(Exception e){
							connect.disconnect();
							throw new NetworkErrorException(e);
						}
						logger.debug(part + "contentLength:" + tmpSize);
						part.setContentSize(tmpSize);
						processor.setLogger(logger);
						res = processor.process(in, null,
								part.getDownloadedSizeWithHeaderOffset(), tmpSize,
								callback);
						if (in != null) {
							in.close();
						}
					} else {
						// An already finished partition skips the network and goes straight to the
						// processor, which only renames its temp file.
						res = processor.process(null, null,
								part.getDownloadedSizeWithHeaderOffset(), -1,
								callback);
					}

					logger.debug("PartitionDownloadTask," + this.part
							+ " result:" + res);
					if (res) {
						// Only a successful write-and-rename checks for the merge; the last
						// finishing partition wins needMerge and ends the pool.
						if (needMerge()) {
							try {
								mergeAllPartition();
								threadPool.close();
								if (callback != null) {
									callback.doCompleted();
								}
								end = System.currentTimeMillis();
								logger.info("Download finish,use time:"
										+ (end - start));
							} catch (IOException e) {
								logger.error(Util.expandException(e));
								threadPool.close();
								if (callback != null) {
									callback.doFailed();
								}
							}
						}
					}

				} catch (NetworkErrorException ex) {
					if (!reachDisconnectedLimit()) {
						logger.warn("encounter network exception("
								+ disconnectCounter + "):"
								+ Util.expandException(ex) + ",will try it again!");
						// The same task object is requeued, and this worker sleeps 5 seconds
						// before taking more work, which spaces out the retries.
						threadPool.put(this);
						try {
							Thread.sleep(5000);
						} catch (InterruptedException ie) {
							logger.warn("encounter sleep exception:"
									+ Util.expandException(ie) + ",ignore it!");
						}
					} else {
						logger.error("reach max network exception count("
								+ disconnectCounter + "):"
								+ Util.expandException(ex)
								+ ",interrupt the downloading!");
						threadPool.close();
						if (callback != null) {
							callback.doTimeout();
						}
					}
				} catch (IOException e) {
					logger.error(Util.expandException(e));
					threadPool.close();
					if (callback != null) {
						callback.doTimeout();
					}
				}
			}
		}

		@Override
		public String toString() {
			return this.part.getOriginFilename() + "'s task";
		}

	}

	/**
	 * Writes one partition's stream to its temp file, with a watchdog thread that can give up on a
	 * stalled read and hand the partition to a new task.
	 */
	class PartitionDownloadStreamProcessor extends BaseStreamProcessor {

		private MultiDownloadPartition part;
		private byte[] lock;
		//是否放弃处理
		private boolean abondoned;

		public PartitionDownloadStreamProcessor(MultiDownloadPartition part) {
			this.lock = new byte[0];
			this.part = part;
			abondoned = false;
		}

		@Override
		public boolean process(InputStream in, OutputStream out, long start,
				long size, Callback callback) {
			BufferedOutputStream tmp_out = null;
			long len;
			DownloadChecker checker = null ;
			long count = 0;// 用于计算写入量
			byte[] buffer = new byte[BUFFER_SIZE];
			boolean res = false;
			try {
				// The space check uses the size argument, which is -1 on the path where the
				// partition is already finished.
				if(!Util.hasEnoughStore(size)){
					throw new NotEnoughSpaceException("sd card has no enough space for:" + Util.getFormatSize(size));
				}
				// 处理Partition中part文件
				if (!part.finished()) {
					File file = new File(part.getTempPath());
					logger.debug("tmp:" + file.getAbsolutePath());
					tmp_out = new BufferedOutputStream(new FileOutputStream(
							file, true));
					int elapse = 0;
					checker = new DownloadChecker() {
						@Override
						public void run() {
							logger.debug("download checker"
									+ part.getTempPath() + " start ");
							try{
								while(runnable){
									if(isTimeout()){
										// On timeout the watchdog queues a fresh task and adds a
										// pool thread, because this processor's worker may stay
										// blocked in read.
										logger.warn("check downloading " + part.getTempPath() + " exceed 60000 seconds, put task back to pool and create new thread!");
										abondoned = true ;
										part.setOriginDownloadedSize(part
												.getDownloadedSize());// 之前已下载长度
										threadPool.put(new PartitionDownloadTask(part));
										threadPool.addThread();
										break;
									}
									Thread.sleep(1000);
								}
							}catch(InterruptedException ie){
								logger.error(Util.expandException(ie));
							}
							logger.debug("download checker"
									+ part.getTempPath() + " finished");
						}
					};
					new Thread(checker).start();
					do {
						try {
							// The watchdog timer is restarted before every read, so only a single
							// read that stalls can trigger it.
							checker.restart();
							len = in.read(buffer);
							resetDisconnectCounter();// 重置计数器
							if(abondoned){//放弃处理
								return false;
							}
							if (len == -1) {//finish 
								// At end of stream the watchdog is stopped; continue jumps to the
								// loop condition, and len == -1 ends the loop.
								checker.finish();
								continue;
							}

							// do writing
							if (len > 0) {
								tmp_out.write(buffer, 0, (int) len);
								tmp_out.flush();
								count += len;
								// add downloadedSize
								if(abondoned){//放弃处理
									return false;
								}
								part.addDownloadedSize((int) len);
								entity.addDownloadedSize((int) len, false);
								// Progress is pushed on the 1st, 51st, 101st... chunk; the bar is
								// halved, so 600 of 1000 bytes gives 60 and setLoadBar(30).
								if (elapse++ % 50 == 0) {
									int bar = (int) (entity.getDownloadedSize()
											* 100 / entity.getFullSize());
									ResUpdateView.setState(1);
									ResUpdateView.updateLoading(entity);
									ResUpdateView.setLoadBar(bar / 2);
								}
							}

							
						} catch (IOException e) {
							throw new NetworkErrorException(e);
						}
					} while (len != -1);
					logger.debug("write part successfully:"
							+ part
							+ "("
							+ Util.getFormatSize(part
									.getContentSize()) + ")");

				}

				if (part.finished()) {
					// rename either returns true or throws, so a finished partition reaches merge
					// only through a successful rename.
					res = rename(this.part);
					if (!res) {
						threadPool.close();
						if (callback != null) {
							callback.doFailed();
						}

					}
				} else {
					// A partition that is not finished and has no file on disk is requeued as a
					// new task; an unfinished partition whose file still exists becomes an
					// IOException and the download fails.
					if (part.isMissing()) {
						// 在非完成态的情况下，文件却不存在，立即重新尝试断点下载
						logger.warn(part + "is missing,will try it again!");
						part.setOriginDownloadedSize(part
								.getDownloadedSize());// 之前已下载长度
						threadPool.put(new PartitionDownloadTask(part));
						try {
							Thread.sleep(5000);
						} catch (InterruptedException ie) {
							logger.warn("encounter sleep exception:"
									+ ie.toString() + ",ignore it!");
						}
					} else {
						logger.warn("check part not finish, something all right? Connect the providor!");
						throw new IOException();
					}
				}
			} catch (NetworkErrorException ex) {
				// Network errors inside the processor requeue a new task for this partition and
				// return false, so the calling task never tries to merge.
				if (!reachDisconnectedLimit()) {
					logger.warn("encounter network exception("
							+ disconnectCounter + "):"
							+ Util.expandException(ex) + ",will try it again!");
					part.setOriginDownloadedSize(part
							.getDownloadedSize());// 之前已下载长度
					threadPool.put(new PartitionDownloadTask(part));
					try {
						Thread.sleep(5000);
					} catch (InterruptedException ie) {
						logger.warn("encounter sleep exception:"
								+ ex.toString() + ",ignore it!");
					}
				} else {
					logger.error("reach max network exception count("
							+ disconnectCounter + "):"
							+ Util.expandException(ex)
							+ ",interrupt the downloading!");
					threadPool.close();
					if (callback != null) {
						callback.doTimeout();
					}
				}
			} catch (NotEnoughSpaceException ex) {
				logger.error(Util.expandException(ex));
				threadPool.close();
				if (callback != null) {
					callback.doInsufficient();
				}
			} catch (FileNotFoundException e) {
				logger.error(Util.expandException(e));
				threadPool.close();
				if (callback != null) {
					callback.doFailed();
				}
			} catch (IOException e) {
				logger.error(Util.expandException(e));
				threadPool.close();
				if (callback != null) {
					callback.doFailed();
				}
			} catch (Exception e) {
				logger.error(Util.expandException(e));
				threadPool.close();
				if (callback != null) {
					callback.doFailed();
				}
			} finally {
				if (tmp_out != null) {
					try {
						tmp_out.close();
					} catch (IOException e) {
						logger.warn(Util.expandException(e));
					}
				}
				if(checker != null){
					// Stopping the watchdog here also covers early returns and exceptions, so it
					// never outlives this call.
					checker.finish();
				}
			}
			return res;
		}

	}

}
