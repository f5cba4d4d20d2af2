package proj.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the asset and resource managers of the running activity for code that has no Context.
 */
public class Resources {
	private static AssetManager assetManager = null;
	private static android.content.res.Resources resourceManager = null;

	private Resources() {
	}

	public static void setAssetManager(AssetManager am) {
		assetManager = am;
	}

	public static void setResourceManager(android.content.res.Resources res) {
		resourceManager = res;
	}

	public static AssetManager getAssetManager() {
		return assetManager;
	}

	/** Names in an asset folder. */
	public static String[] openPath(String path) throws IOException {
		return assetManager.list(path);
	}

	/** Opens an asset for one streaming read. */
	public static InputStream getNotCacheResourceAsStream(String path) throws IOException {
		return assetManager.open(path, AssetManager.ACCESS_STREAMING);
	}
}
