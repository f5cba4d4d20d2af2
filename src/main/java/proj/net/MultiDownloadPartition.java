package proj.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One byte range [start, end) of a multi-thread download. Its bytes go to "prefix<idx>.tmp", which
 * is renamed to "prefix<idx>.part" when the range is complete. Both files start with a header line
 * "MDP start-end\n" so that a later run can rebuild the partition from disk.
 */
public class MultiDownloadPartition implements Comparable<MultiDownloadPartition> {

	private static final String HEADER = "MDP ";
	private static final String TEMP_SUFFIX = ".tmp";
	private static final String PART_SUFFIX = ".part";
	private static final int MAX_HEADER = 64;

	private String saveDir;
	private String origin;
	private long start;
	private long end;
	private long downloadedSize;
	private long contentSize;
	private int headerOffset;
	private boolean partitionFile;

	// a fresh partition: its temp file is written anew with the header
	public MultiDownloadPartition(String saveDir, String name, long start, long end)
			throws IOException {
		this.saveDir = saveDir;
		this.origin = name;
		this.start = start;
		this.end = end;
		writeHeader();
	}

	// a partition rebuilt from the temp or part file named name
	public MultiDownloadPartition(String saveDir, String name) throws IOException {
		this.saveDir = saveDir;
		if (!isPartitionFile(name) && !isPartitionTempFile(name))
			throw new IOException("not a partition file name:" + name);
		partitionFile = isPartitionFile(name);
		origin = name.substring(0, name.lastIndexOf('.'));
		File file = new File(saveDir, name);
		byte[] buf = new byte[MAX_HEADER];
		int len;
		FileInputStream in = new FileInputStream(file);
		try {
			len = in.read(buf);
		} finally {
			in.close();
		}
		String head = new String(buf, 0, Math.max(len, 0), "US-ASCII");
		int nl = head.indexOf('\n');
		int dash = head.indexOf('-');
		try {
			if (!head.startsWith(HEADER) || nl < 0 || dash < 0 || dash > nl)
				throw new NumberFormatException();
			start = Long.parseLong(head.substring(HEADER.length(), dash));
			end = Long.parseLong(head.substring(dash + 1, nl));
		} catch (NumberFormatException e) {
			throw new IOException("no partition header in:" + name);
		}
		headerOffset = nl + 1;
		downloadedSize = file.length() - headerOffset;
		if (start < 0 || end < start || downloadedSize > end - start
				|| (partitionFile && !finished()))
			throw new IOException("broken partition file:" + name);
	}

	private void writeHeader() throws IOException {
		byte[] header = (HEADER + start + "-" + end + "\n").getBytes("US-ASCII");
		FileOutputStream out = new FileOutputStream(getTempPath());
		try {
			out.write(header);
		} finally {
			out.close();
		}
		headerOffset = header.length;
		downloadedSize = 0;
	}

	public static int getPartitionCount(long size, long critical) {
		return (int) Math.max(1, (size + critical - 1) / critical);
	}

	public static String getPartitonFilename(String prefix, int idx) {
		return prefix + idx;
	}

	public static boolean isPartitionFile(String name) {
		return name.matches(".*\\d+\\.part");
	}

	public static boolean isPartitionTempFile(String name) {
		return name.matches(".*\\d+\\.tmp");
	}

	public long getStart() {
		return start;
	}

	// exclusive
	public long getEnd() {
		return end;
	}

	public synchronized long getDownloadedSize() {
		return downloadedSize;
	}

	public synchronized long getDownloadedSizeWithHeaderOffset() {
		return downloadedSize + headerOffset;
	}

	public int getHeaderOffset() {
		return headerOffset;
	}

	public synchronized void addDownloadedSize(int size) {
		downloadedSize += size;
	}

	/**
	 * A new task takes the partition over from size bytes: the temp file is cut to them (a missing
	 * one is written anew and the partition starts from nothing).
	 */
	public synchronized void setOriginDownloadedSize(long size) {
		try {
			File tmp = new File(getTempPath());
			if (!tmp.exists()) {
				writeHeader();
				return;
			}
			RandomAccessFile raf = new RandomAccessFile(tmp, "rw");
			downloadedSize = Math.min(size, raf.length() - headerOffset);
			raf.setLength(headerOffset + downloadedSize);
			raf.close();
		} catch (IOException e) {
			// the partition keeps its count; the task fails on the file and reports it
			downloadedSize = size;
		}
	}

	public void setContentSize(long contentSize) {
		this.contentSize = contentSize;
	}

	public long getContentSize() {
		return contentSize;
	}

	public synchronized boolean finished() {
		return downloadedSize == end - start;
	}

	// the part file is there
	public boolean isAlreadyDownloaded() {
		return new File(getRealPath()).exists();
	}

	// built from a finished part file
	public boolean isPartitionFile() {
		return partitionFile;
	}

	// the temp file is gone
	public boolean isMissing() {
		return !new File(getTempPath()).exists();
	}

	public boolean samePartition(String name) {
		return name.equals(getTempName()) || name.equals(getRealName());
	}

	public String getOriginFilename() {
		return origin;
	}

	public String getTempName() {
		return origin + TEMP_SUFFIX;
	}

	public String getRealName() {
		return origin + PART_SUFFIX;
	}

	public String getTempPath() {
		return new File(saveDir, getTempName()).getPath();
	}

	public String getRealPath() {
		return new File(saveDir, getRealName()).getPath();
	}

	@Override
	public int compareTo(MultiDownloadPartition another) {
		return Long.compare(start, another.start);
	}

	@Override
	public String toString() {
		return origin + "[" + start + "," + end + ")";
	}
}
