package proj.xml;

import java.io.Serializable;

/**
 * A package the update server offers: type 1 APK, 2 library, 3 resource (as ResouceEntity).
 */
public class FileElement implements Serializable {
	private static final long serialVersionUID = 1L;
	private String url;
	private int type;
	private int version;

	public FileElement(String url, int type, int version) {
		this.url = url;
		this.type = type;
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public int getType() {
		return type;
	}

	public int getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return type + ":" + version + ":" + url;
	}
}
