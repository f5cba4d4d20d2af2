/*
 * Verifies that every resource named in a file index is present under the game path, and downloads
 * the missing ones before sending message 102. onEntry posts 202, which handle turns into status
 * text, and starts GetFileList on a background thread. GetFileList posts 203 with the absent paths
 * in a Bundle. handle then either sends 102 at once for an empty list or starts GetFile, which
 * finds a CDN base, downloads each entry while updating ResUpdateView text and progress, and then
 * sends 102. The shared running flag can end the download loop between files, and firstVer is read
 * only once, in the constructor.
 */
package proj.entry;

import android.accounts.NetworkErrorException;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

import proj.core.GameApplication;
import proj.core.State;
import proj.debug.Logger;
import proj.syjt.GameActivity;
import proj.syjt.ResUpdateView;
import proj.syjt.VerifyActivity;
import proj.util.EncryptUtil;
import proj.util.I18n;
import proj.util.Util;

public class CheckFilesState implements State,Constant{
	private Handler handler;
	private Logger logger;
	private String checkUrl=null;
	/**
	 * Static, so CheckRESVersionState.onEntry can store the resource version here for the next
	 * constructor to build into checkUrl.
	 */
	public static String firstVer=null;
	/**
	 * Checked before each file in GetFile.run; clearing it ends the loop after the current file,
	 * and 102 is still sent.
	 */
	public boolean running=true;
	private GameApplication app=GameApplication.getInstance();
	/**
	 * Texture-compression name derived from the bundle mask; every download URL uses it as a path
	 * segment.
	 */
	private String img;
	public CheckFilesState(VerifyActivity context, Handler handler,
			Logger logger) {
		Bundle bundle = context.getBundle();
		this.handler = handler;
		this.logger = logger;
		Long compress = bundle.getLong("texture_compress_mask");
		this.img=Util.getCompress(compress);
		// checkUrl is fixed here from the host, platform, union id, img and firstVer, so later
		// changes to firstVer do not affect this instance.
		this.checkUrl=app.getString("CHECK_FILES_URL",app.getString("HOST_URL"),"android",GameActivity.unionId,img,firstVer);
		running=true;
	}

	@Override
	public boolean handle(Message msg) {
		try {
			switch (msg.what) {
			// Sent by onEntry; it only sets the notice text that ResUpdateView shows.
			case 202:
				ResUpdateView.noticString = I18n.translate("check_file");
				break;
			case 203:
				Bundle data = msg.getData();
				ArrayList<String> notExistsFiles =
					data.getStringArrayList("notExistsFiles");
				// A null list and an empty list both mean there is nothing to download, so 102 is
				// sent from a new thread instead of starting GetFile.
				if (notExistsFiles==null||notExistsFiles.size() == 0) {
					new Thread(new Runnable(){

						@Override
						public void run() {
							handler.sendEmptyMessage(102);
							
						}}).start();
					
				} else {
					// Downloads run off the handler thread; GetFile sends 102 itself when it
					// finishes, even after failures.
					new Thread(new GetFile(notExistsFiles)).start();
					
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(102);
		}
		return false;
	}
	
	//判断key是否以数组中任一后缀结尾
	public static  boolean indexOfArray(String[] array,String key){
		boolean isMatch=false;
		for(int i=0;i<array.length;i++){
			if(key.endsWith(array[i])){
				isMatch=true;
				break;
			}
		}
		
		return isMatch;
	}

	@Override
	public Dialog showDialog(int id) {
		return null;
	}

	@Override
	public void onEntry() {
		// 202 is queued before the worker starts, so the notice is set early; the 203 result
		// arrives later from GetFileList.
		handler.sendEmptyMessage(202);
		new Thread(new GetFileList()).start();
	}

	@Override
	public void onExit() {
		logger.debug("CheckFilesState.onExit");
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	class GetFileList implements Runnable {
		/**
		 * A path counts as present if it exists. For a name ending in "gnp" or a compressed
		 * suffix, it also counts as present when a sibling with the same base and any listed
		 * suffix, or "gnp", exists; for a/b.gnp, a/b.<suffix> for any entry of
		 * TEXTURE_COMPRESS_SUFFIX_ARRAY is enough.
		 */
		public boolean checkExists(String path) {
			File file = new File(path);
			if (file.isDirectory() || file.exists())
				return true;
			if (path.endsWith("gnp") || indexOfArray(TEXTURE_COMPRESS_SUFFIX_ARRAY,path)) {
				// Keeps everything up to and including the last dot, so a/b.gnp becomes "a/b." and
				// each suffix is appended directly.
				String prepath = path.substring(0, path.lastIndexOf(".") + 1);
				for (int i = 0; i < TEXTURE_COMPRESS_SUFFIX_ARRAY.length; i++) {
					File file1 = new File(prepath
							+ TEXTURE_COMPRESS_SUFFIX_ARRAY[i]);
					if (file1.exists())
						return true;
				}
				File file2 = new File(prepath + "gnp");
				if (file2.exists())
					return true;
			}
			return false;
		}
		
		/**
		 * Exact comparison against each file's absolute path; it prints and returns true on the
		 * first match.
		 */
		public boolean checkHasUpdate(ArrayList<File> xmlFiles, String path){
			for(File file: xmlFiles){
				if(file.getAbsolutePath().equals(path)){
					System.out.println("This file has been updated : "+path);
					return true;
				}
			}
			return false;
		}

		@Override
		public void run() {
			BufferedReader br = null;
			ArrayList<String> notExistsFiles = new ArrayList<String>();
			try {
			System.out.println("checkUrl:" + checkUrl);
			String gamePath = app.getGamePath()
					+ "/";
			
			HttpURLConnection conn = (HttpURLConnection) 
			new URL(checkUrl).openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			// Redirects are not followed automatically, so a 302 can be seen here and treated as
			// the signal to fetch a fresh index.
			conn.setInstanceFollowRedirects(false);
			conn.connect();
			int code = conn.getResponseCode();
			
			//重定向时下载最新的索引并保存
			if(code == 302){
				// The Location target is fetched with a separate client; a status other than 200
				// throws, the outer catch leaves the list empty, and handle turns the empty 203
				// into 102.
				HttpGet httpGet = new HttpGet(conn.getHeaderField("Location"));
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse resp = client.execute(httpGet);
				if (resp.getStatusLine().getStatusCode() != 200)
					throw new NetworkErrorException("file list: " + resp.getStatusLine());
				String fileList = EntityUtils.toString(resp.getEntity(),
						"utf-8");
				
					// The fresh index replaces files.txt, so a later run without a redirect can
					// read it from disk.
					File file = new File(gamePath+"files.txt") ;
					if(file.exists()){
							file.delete();
						}
					BufferedWriter writer = new BufferedWriter(new FileWriter(file));
					writer.write(fileList);
					writer.flush();
					writer.close();
					System.out.println("write finshed ");
				
				StringReader sr=new StringReader(fileList);
				br=new BufferedReader(sr);
				String line=null;
				//循环判断所有的文件
				while((line = br.readLine())!=null){
					// Each line is tab-separated with the relative path in the second column; a
					// line without a tab throws and ends the scan, keeping the entries found so
					// far.
					String[] fileInfos = line.split("\t");	
					if(!checkExists(gamePath + fileInfos[1])){
						notExistsFiles.add(fileInfos[1]);	
					}
				}
				br.close();
				
			}
			//没有重定向,即用内部存储里面的index
			else{
				// Without USE_LOCAL_FILELIST, the files.txt saved by an earlier redirect is
				// reused; if it is absent, FileReader throws and the list stays empty.
				if(app.getBoolean("USE_LOCAL_FILELIST")==false){
					br = new BufferedReader(new FileReader(gamePath+"files.txt"));
					String line=null;
					//循环判断所有的文件
					while((line = br.readLine())!=null){
						String[] fileInfos = line.split("\t");	
						if(!checkExists(gamePath + fileInfos[1])){
							notExistsFiles.add(fileInfos[1]);	
						}
					}
					br.close();
					
				}else{
					
					// The version file holds a number line, then its MD5 line, then one relative
					// path per line; the paths are read only when the MD5 of the number matches
					// the second line.
					String path=app.getString("RES_VER_PATH",app.getGamePath());
					File f1=new File(path);
					if(f1.exists()){
						BufferedReader br1=new BufferedReader(new FileReader(f1));
						// A non-numeric first line throws NumberFormatException, which is caught
						// below and leaves the list empty.
						Integer res_version=Integer.valueOf(br1.readLine());
						String md5_version=br1.readLine();
						if(md5_version.equals(EncryptUtil.MD5Purity(String.valueOf(res_version)))){
							String line=null;
							while((line=br1.readLine())!=null){
								if(!checkExists(gamePath + line))
									notExistsFiles.add(line);
							}
							br1.close();
						}
					}
					
				}
			}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Reached after success and after any caught exception, so handle always receives 203
			// with whatever was collected.
			Message msg = handler.obtainMessage(203);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("notExistsFiles", notExistsFiles);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	class GetFile implements Runnable {
		ArrayList<String> list = null;

		public boolean checkExists(String path) {
			File file = new File(path);
			if (file.isDirectory() || file.exists())
				return true;
			return false;
		}

		public GetFile(ArrayList<String> list) {
			this.list = list;
		}

		/**
		 * Canonical paths resolve ".." and symlinks; the added trailing separator stops a sibling
		 * such as game2 from matching game.
		 */
		private boolean isInsideDir(File dir, File file) throws IOException {
			String dirPath = dir.getCanonicalPath();
			if (!dirPath.endsWith(File.separator))
				dirPath = dirPath + File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		}

		/**
		 * Returns the url attribute of a cdn element from the XML served at DOWN_URL; it returns
		 * an empty string on 404, on any other non-200 status or on any error, and when several
		 * cdn elements appear the last url wins.
		 */
		public String getDownUrl() {
			String result = "";
			try {
				String url = app.getString("DOWN_URL",app.getString("HOST_URL"));
				HttpGet httpGet = new HttpGet(url);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse resp = client.execute(httpGet);
				if (resp.getStatusLine().getStatusCode() == 404)
					return "";
				else if (resp.getStatusLine().getStatusCode() == 200) {
					InputStream is = resp.getEntity().getContent();
					byte[] buffer = new byte[1024];
					int index = -1;
					// The whole body is buffered in memory before it is parsed.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					while ((index = is.read(buffer)) != -1) {
						baos.write(buffer, 0, index);
					}
					byte[] bytevalue = baos.toByteArray();
					InputStream is1 = new ByteArrayInputStream(bytevalue);
					XmlPullParser pullParser = Xml.newPullParser();
					pullParser.setInput(is1, "UTF-8");
					int type = pullParser.getEventType();
					while (type != XmlPullParser.END_DOCUMENT) {
						switch (type) {
						case XmlPullParser.START_TAG:
							logger.debug("TAG-start:" + pullParser.getName());
							if ("cdn".equals(pullParser.getName())) {
								int count = pullParser.getAttributeCount();
								for (int i = 0; i < count; i++) {
									String attributeName = pullParser
											.getAttributeName(i);
									String attributeValue = pullParser
											.getAttributeValue(i).trim();
									if ("url".equals(attributeName)) {
										result = attributeValue;
									}
								}
							}
							break;
						}
						type = pullParser.next();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		public void run() {
			String gamePath = app.getGamePath()
					+ "/";
				byte[] buffer = new byte[2048];
				int index = -1;
				int size = list.size();
				int i = 0;
				try {
					String downurl = this.getDownUrl();
					// An empty address throws before any download and skips straight to the 102 at
					// the end.
					if(downurl.length() == 0)
						throw new NetworkErrorException("no download address");
					// Strips one trailing slash so the joined URL gets a single separator: "base/"
					// becomes "base", then "/" + img + "/" + path is appended.
					if(downurl.substring(downurl.length()-1).equals("/"))
						downurl = downurl.substring(0,downurl.length()-1);
					ResUpdateView.setState(1);

					for (String str : list) {
						if(!running)
							break;
						try {
							File file = new File(gamePath + str);
							// An entry whose canonical target lies outside gamePath is skipped
							// with no download and no progress.
							if (!isInsideDir(new File(gamePath), file))
								continue;
							// The remote layout mirrors the local one: base, then the
							// texture-compression segment, then the relative path.
							String url = downurl+"/"+img+"/"+str;
							System.out.println("download file : " + url);
							// The substring keeps the leading slash of the file name; i+1 counts
							// successful downloads so far plus one, not the position in the list.
							ResUpdateView.noticString = I18n.translate("check_file_download_file",url.substring(url.lastIndexOf("/")), i+1, size);
							HttpGet httpGet = new HttpGet(url);
							DefaultHttpClient client = new DefaultHttpClient();
							HttpResponse resp = client.execute(httpGet);
							if (resp.getStatusLine().getStatusCode() == 200) {
								InputStream is = resp.getEntity().getContent();
								if (file.exists())
									file.delete();
								if(!file.getParentFile().exists())
									file.getParentFile().mkdirs();
								file.createNewFile();
								FileOutputStream fos = new FileOutputStream(
										file);
								do {
									// A read error closes and deletes the partial file and
									// rethrows; the per-file catch then moves on to the next
									// entry.
									try {
										index = is.read(buffer);
									} catch (IOException e) {
										fos.close();
										file.delete();
										throw new NetworkErrorException(e);
									}
									if (index > 0)
										fos.write(buffer, 0, index);
									fos.flush();
								} while (index != -1);
								fos.close();
								System.out.println("finshed file : "
										+ gamePath + str);
								i++;
								// Progress spans only 0 to 50: with size 4 and every download
								// succeeding, the bar reads 12, 25, 37, 50. size is not zero here
								// because handle starts GetFile only for a non-empty list.
								ResUpdateView.setLoadBar(i * 50 / size);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Per-file errors are caught inside the loop, so once state 1 is set this
					// reset is reached.
					ResUpdateView.setState(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			// Outside every try, so 102 is sent in all outcomes, including when running was
			// cleared.
			handler.sendEmptyMessage(102);
		}
	}

}
