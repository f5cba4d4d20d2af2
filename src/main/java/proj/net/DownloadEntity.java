package proj.net;

import java.io.File;

/**
 * One file to download: url, folder and name. It is written to "name.tmp" and renamed to "name"
 * when complete; multi-thread partition files start with getFileprefix().
 */
public class DownloadEntity {

	private static final String TEMP_SUFFIX = ".tmp";

	private String url;
	private String saveDir;
	private String name;
	private long fullSize;
	private long downloadedSize;

	public DownloadEntity(String url, String saveDir, String name) {
		this.url = url;
		this.saveDir = saveDir;
		this.name = name;
		// a finished file reports its own size
		if (isAlreadyDownloaded())
			fullSize = new File(getRealPath()).length();
	}

	public String getUrl() {
		return url;
	}

	public String getSaveDir() {
		return saveDir;
	}

	public String getFileprefix() {
		return name + "_";
	}

	public String getTempName() {
		return name + TEMP_SUFFIX;
	}

	public String getTempPath() {
		return new File(saveDir, getTempName()).getPath();
	}

	public String getRealName() {
		return name;
	}

	public String getRealPath() {
		return new File(saveDir, name).getPath();
	}

	public synchronized long getFullSize() {
		return fullSize;
	}

	public synchronized void setFullSize(long fullSize) {
		this.fullSize = fullSize;
	}

	public synchronized long getDownloadedSize() {
		return downloadedSize;
	}

	/**
	 * @param origin true for bytes found on disk (or stepped back), false for bytes read now; both
	 *            count the same
	 */
	public synchronized void addDownloadedSize(long size, boolean origin) {
		downloadedSize += size;
	}

	// the body is about to be read; the processors create the temp file themselves
	public void startDownload() {
	}

	public synchronized boolean finished() {
		return downloadedSize == fullSize;
	}

	public boolean isAlreadyDownloaded() {
		return new File(getRealPath()).exists();
	}

	public boolean isDownloading() {
		return new File(getTempPath()).exists();
	}
}
