package proj.xml;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One answer of the update server. Version index 0 is the APK or library, 1 the resources.
 * Serializable: it travels in a Bundle from CheckRESVersionState to DownloadRESState.
 */
public class UpdateElement implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean needUpdate;
	private ArrayList<int[]> versions = new ArrayList<int[]>();
	private ArrayList<FileElement> files = new ArrayList<FileElement>();

	public UpdateElement(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}

	void addVersion(int newest, int client) {
		versions.add(new int[] { newest, client });
	}

	void addFile(FileElement file) {
		files.add(file);
	}

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	// count of file elements
	public int getFileSize() {
		return files.size();
	}

	public FileElement getFile(int i) {
		return files.get(i);
	}

	public int getNewestVersion(int i) {
		return versions.get(i)[0];
	}

	public int getClientVersion(int i) {
		return versions.get(i)[1];
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("need:" + needUpdate);
		for (int[] v : versions) {
			sb.append(",version:").append(v[0]).append("/").append(v[1]);
		}
		return sb.append(",files:").append(files).toString();
	}
}
