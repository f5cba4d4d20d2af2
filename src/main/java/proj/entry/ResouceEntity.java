/*
 * Holds a resource as either a file or an input stream that is already open, with an integer type
 * and an optional name; getInputStream and getPath use whichever source was supplied, preferring
 * the stream.
 */
package proj.entry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

public class ResouceEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private InputStream is;
	private File file;
	private int type;
	private String name;
	
	public ResouceEntity(File f, int type) {
		this.file = f;
		this.type = type;
	}
	
	public ResouceEntity(InputStream is, int type) {
		this.is = is;
		this.type = type;
	}
	
	public ResouceEntity(InputStream is, int type, String name) {
		this.is = is;
		this.type = type;
		this.name = name;
	}
	
	public File getFile() {
		return this.file;
	}
	
	/**
	 * Returns the stored stream as is; for a file it opens a new FileInputStream on each call,
	 * which the caller must close, and returns null after printing the trace if the file is
	 * missing.
	 */
	public InputStream getInputStream() {
		InputStream ret;
		if(is != null) {
			ret = is;
		}
		else {
			try {
				ret = new FileInputStream(this.file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ret = null;
			}
		}
		return ret;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Stream-backed entities give fixed placeholder text rather than null.
	 */
	public String getPath() {
		String path = null;
		if(file != null) {
			path = file.getAbsolutePath();
		}
		else {
			path = "is input stream";
		}
		return path;
	}
	
	public int getType() {
		return this.type;
	}
	
	public void setName(String name) {
		this.name = name;
	}
}
