/*
 * Keeps the list of library file paths and the library version in PreferenceStore, as a count plus
 * one key per index. saveLibraries and getLibraries form a pair through those keys, and setLogger
 * must be called before either one or the version methods that log, since they all write to the
 * static logger.
 */
package proj.entry;

import java.io.File;
import java.util.ArrayList;

import proj.debug.Logger;
import proj.store.PreferenceStore;

public class LibraryHelper implements Constant {
	private static Logger logger = null;
	private static LibraryHelper instance = null;
	private LibraryHelper() {
	}
	/**
	 * Created lazily on first call, with no synchronization.
	 */
	public static LibraryHelper getInstance() {
		if (instance == null) {
			instance = new LibraryHelper();
		}
		return instance;
	}
	private String getKey(int i) {
		// E.g. index 3 gives "library_prefix_3".
		return String.format("library_prefix_%1$d", i);
	}
	public static void setLogger(Logger logger) {
		LibraryHelper.logger = logger;
	}
	public ArrayList<File> getLibraries() {
		ArrayList<File> libraries = new ArrayList<File>();
		int size = PreferenceStore.getInstance().getInt("library_count");
		for (int i = 0; i < size; i++) {
			String key = getKey(i);
			String v = PreferenceStore.getInstance().getString(key);
			libraries.add(new File(v));
			logger.debug("getLibrary:" + v);
		}
		logger.debug("getLibrary,size:" + size);
		return libraries;
	}
	public int getVersion() {
		// A missing version key gives -1 rather than a stored value.
		if (!PreferenceStore.getInstance().contain("library_version")) {
			logger.warn("Share Preference has no lib ver key, use "+(-1));
			return -1;
		}
		return PreferenceStore.getInstance().getInt("library_version");
	}
	public void saveLibraries(ArrayList<File> libraries)
	{
		int size = libraries.size();
		for (int i = 0; i < size; i++) {
			String key = getKey(i);
			String value = libraries.get(i).getAbsolutePath();
			PreferenceStore.getInstance().put(key, value);
			logger.debug("saveLibrary:" + value);
		}
		// The count is written after the paths, and entries left from a longer earlier list stay
		// stored but are never read back, because getLibraries stops at the count.
		PreferenceStore.getInstance().put("library_count", size);
		logger.debug("saveLibraries,size:" + size);
	}
	public void saveVersion(int version) {
		PreferenceStore.getInstance().put("library_version", version);
		logger.debug("saveLibraryVersion:" + version);
	}	
}
