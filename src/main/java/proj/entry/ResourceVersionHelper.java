/*
 * Reads and writes a version file whose path comes from application.getString with the
 * RES_VER_PATH key and the game path. Line one holds the resource version, line two holds
 * EncryptUtil.MD5Purity of that number, and any further lines are resource paths relative to the
 * game path. Readers trust the contents only when the stored second line equals one recomputed
 * from the first, and otherwise fall back to -1 or an empty list. Writers recompute that line,
 * merge new files with those already listed and drop repeated absolute paths. setApplication and
 * setLogger must run before any instance method, because those methods use both static fields.
 */
package proj.entry;

import android.content.res.AssetManager;

import com.u8.sdk.U8SDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import proj.core.GameApplication;
import proj.debug.Logger;
import proj.util.EncryptUtil;

public class ResourceVersionHelper implements Constant {
	private static GameApplication application = null;
	private static Logger logger = null;
	
	private static ResourceVersionHelper instance = null;
	
	private ResourceVersionHelper() {}
	
	public static ResourceVersionHelper getInstance() {
		if(instance == null) {
			instance = new ResourceVersionHelper();
		}
		return instance;
	}
	
	/**
	 * Scans the top-level asset names; after trimming, a name starting with res and followed by
	 * digits, e.g. res12, makes 12 the candidate, and the last such name in list order wins.
	 * lib-prefixed names are only parsed. A non-numeric suffix such as resA prints a
	 * NumberFormatException and is skipped, and names containing res or lib elsewhere match
	 * neither branch.
	 */
	public static void setApplication(GameApplication app) {
		application = app;
		int lastResVer = -1;
		
		AssetManager assetManager = U8SDK.getInstance().getApplication().getAssets();
		try {
			String[] names = assetManager.list("");
			for(String name : names) {
				int resIndex = name.indexOf("res");
				int libIndex = name.indexOf("lib");
				
				if(resIndex != -1 || libIndex != -1) {
					name = name.trim();
					try {
						if(name.indexOf("res") == 0) {
							String resVersionStr = name.substring(3);
							int resVersion = Integer.parseInt(resVersionStr);
							lastResVer = resVersion;
						}
						else if(name.indexOf("lib") == 0) {
							String libVersionStr = name.substring(3);
							Integer.parseInt(libVersionStr);
						}
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		apkResVersion = lastResVer;
	}
	public static void setLogger(Logger l) {
		logger = l;
	}
	
	/**
	 * Returns the path lines after the first two, each resolved against the game path. Returns an
	 * empty list, never null, when the file is missing, the lines do not match, or reading fails;
	 * a failure partway through keeps the entries already added.
	 */
	public ArrayList<File> getResource() {
		ArrayList<File> list = new ArrayList<File>();
		
		String resVerPath = application.getString("RES_VER_PATH", GameApplication.getGamePath());
		File resVerFile = new File(resVerPath);
		if(!resVerFile.exists()) {
			logger.warn("res ver file:" + resVerPath + " do not exist, return null");
			return list;
		}
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(resVerFile));
			String line = reader.readLine();
			// A missing or non-numeric first line throws here and is caught below, so the list
			// stays empty.
			Integer readResVer = Integer.valueOf(line);
			line = reader.readLine();
			String readEncryptVer = line;
			String calcEncryptVer = EncryptUtil.MD5Purity(String.valueOf(readResVer));
			// readEncryptVer is null for a one-line file; the resulting NullPointerException is
			// caught below.
			if(readEncryptVer.equals(calcEncryptVer) == false) {
				logger.warn("readEncryptVer:" + readEncryptVer + " is not same with calcEncryptVer:" + calcEncryptVer + ", use -1");
				return list;
			}
			logger.debug("encrypt string:" + readEncryptVer + " is correct to :" + readResVer + ",use it!");
			
			String base = GameApplication.getGamePath() + "/";
			while((line = reader.readLine()) != null) {
				list.add(new File(base + line));
			}
		} catch (Exception e) {
			logger.warn("read res ver exception" + e.toString());
		}
		finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.error("close res ver exception" + e.toString());
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Same checks as getResource, but returns the first-line number, and -1 when the file is
	 * missing, mismatched or unreadable.
	 */
	public int getResourceVersion() {
		Integer ver = -1;
		String resVerPath = application.getString("RES_VER_PATH", GameApplication.getGamePath());
		File resVerFile = new File(resVerPath);
		if(!resVerFile.exists()) {
			logger.warn("res ver file:" + resVerPath + " do not exist, use -1");
			return ver;
		}
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(resVerFile));
			String line = reader.readLine();
			Integer readResVer = Integer.valueOf(line);
			line = reader.readLine();
			String readEncryptVer = line;
			String calcEncryptVer = EncryptUtil.MD5Purity(String.valueOf(readResVer));
			if(readEncryptVer.equals(calcEncryptVer) == false) {
				logger.warn("readEncryptVer:" + readEncryptVer + " is not same with calcEncryptVer:" + calcEncryptVer + ", use -1");
				return ver;
			}
			ver = readResVer;
			logger.debug("encrypt string:" + readEncryptVer + " is correct to :" + ver + ",use it!");
		} catch (Exception e) {
			logger.warn("read res ver exception" + e.toString());
		}
		finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.error("close res ver exception" + e.toString());
				}
			}
		}
		
		return ver;
	}
	
	/**
	 * Keeps the first occurrence of each absolute path and rewrites the whole file under the
	 * current version. If the file fails the check, getResource is empty and getResourceVersion is
	 * -1, so the rewrite holds version -1 and only fileList.
	 */
	public void saveResource(ArrayList<File> fileList) {
		ArrayList<File> tmpList = getResource();
		for(int i = 0; i < fileList.size(); i++) {
			tmpList.add(fileList.get(i));
		}
		ArrayList<File> list = new ArrayList<File>();
		for(int i = 0; i < tmpList.size(); i++) {
			File f = tmpList.get(i);
			boolean exsit = false;
			String filePath = f.getAbsolutePath();
			for(int j = 0; j < list.size(); j++) {
				String existPath = list.get(j).getAbsolutePath();
				if(filePath.equals(existPath)) {
					exsit = true;
					break;
				}
			}
			if(exsit == false) {
				list.add(tmpList.get(i));
			}
		}
		// The version must be read before the FileOutputStream below truncates the file; read
		// afterwards, it would come back as -1.
		int ver = getResourceVersion();
		String resVerPath = application.getString("RES_VER_PATH", GameApplication.getGamePath());
		File resVerFile = new File(resVerPath);
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(resVerFile);
			String encryptVerStr = EncryptUtil.MD5Purity(String.valueOf(ver));
			fos.write(String.valueOf(ver).getBytes());
			fos.write("\n".getBytes());
			fos.write(encryptVerStr.getBytes());
			fos.write("\n".getBytes());
			int size = list.size();
			
			for(int i = 0; i < size; i++) {
				String fullPath = list.get(i).getAbsolutePath();
				// Assumes each entry lies under the game path: with game path /data/g,
				// /data/g/res/a.png is stored as res/a.png.
				int pathLen = GameApplication.getGamePath().length() + 1;
				String resPathStr = fullPath.substring(pathLen);
				fos.write(resPathStr.getBytes());
				fos.write("\n".getBytes());
				logger.debug("saveResource:" + resPathStr);
			}
		} catch (IOException e) {
			logger.error("write res ver exception" + e.toString());
		}
		finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Opening the stream truncates the file, so any listed paths are lost either way; clearFiles
	 * only decides whether the file is deleted first.
	 */
	public void saveResourceVersion(int resVersion, boolean clearFiles) {
		String resVerPath = application.getString("RES_VER_PATH", GameApplication.getGamePath());
		File resVerFile = new File(resVerPath);
		if(resVerFile.exists() && clearFiles) {
			resVerFile.delete();
		}
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(resVerFile);
			String resVerStr = String.valueOf(resVersion);
			String encryptVerStr = EncryptUtil.MD5Purity(resVerStr);
			fos.write(resVerStr.getBytes());
			fos.write("\n".getBytes());
			fos.write(encryptVerStr.getBytes());
			fos.write("\n".getBytes());
			fos.flush();
			logger.debug("saveResourceVersion:" + encryptVerStr + " with :" + resVerStr);
		} catch (IOException e) {
			logger.error("write res ver exception" + e.toString());
		}
		finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					logger.error("close res ver exception" + e.toString());
				}
			}
		}
	}

	/**
	 * With clearFiles the file is deleted before getResource runs, so only fileList is written;
	 * without it, the old paths are kept alongside fileList. fileList may be null.
	 */
	public void writeDataToVer(int resVersion, ArrayList<File> fileList, boolean clearFiles) {
		String resVerPath = application.getString("RES_VER_PATH", GameApplication.getGamePath());
		File resVerFile = new File(resVerPath);
		if(resVerFile.exists() && clearFiles) {
			resVerFile.delete();
		}
		
		ArrayList<File> tmpList = getResource();
		if(fileList != null) {
			for(int i = 0; i < fileList.size(); i++) {
				tmpList.add(fileList.get(i));
			}
		}
		ArrayList<File> list = new ArrayList<File>();
		for(int i = 0; i < tmpList.size(); i++) {
			File f = tmpList.get(i);
			boolean exsit = false;
			String filePath = f.getAbsolutePath();
			for(int j = 0; j < list.size(); j++) {
				String existPath = list.get(j).getAbsolutePath();
				if(filePath.equals(existPath)) {
					exsit = true;
					break;
				}
			}
			if(exsit == false) {
				list.add(tmpList.get(i));
			}
		}
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(resVerFile);
			String resVerStr = String.valueOf(resVersion);
			String encryptVerStr = EncryptUtil.MD5Purity(resVerStr);
			fos.write(resVerStr.getBytes());
			fos.write("\n".getBytes());
			fos.write(encryptVerStr.getBytes());
			fos.write("\n".getBytes());
			int size = list.size();
			
			for(int i = 0; i < size; i++) {
				String fullPath = list.get(i).getAbsolutePath();
				int pathLen = GameApplication.getGamePath().length() + 1;
				String resPathStr = fullPath.substring(pathLen);
				fos.write(resPathStr.getBytes());
				fos.write("\n".getBytes());
				logger.debug("saveResource:" + resPathStr);
			}
			fos.flush();
		} catch (IOException e) {
			logger.error("write res ver exception" + e.toString());
		}
		finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Set by setApplication from the bundled assets; stays -1 when no numeric res-prefixed name is
	 * found or the asset listing fails.
	 */
	public static int apkResVersion = -1;
}
