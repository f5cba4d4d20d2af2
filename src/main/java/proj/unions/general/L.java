/*
 * Logs to Logcat and to text files under ThirdConstDefine.logPath, which is joined straight to
 * each file name and so needs a trailing separator. d appends the bare message to ML.tmp and d2
 * appends a timestamped line to MSL.tmp, each write opening, appending and closing its file. Each
 * init rotates ML.tmp to ML2.tmp and ML2.tmp to ML3.tmp, keeping the current log and the two
 * before it, and readLog returns ML2.tmp, the log from before the last init. MSL.tmp is never
 * rotated.
 */
package proj.unions.general;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import proj.unions.third.ThirdConstDefine;

public class L 
{
	@SuppressWarnings("unused")
	private static boolean initialized = false;
	private static final String mFileName ="ML.tmp";
	private static final String mOldFileName ="ML2.tmp";
	private static final String mOldFileName2 ="ML3.tmp";
	private static final String mSpecialFileName ="MSL.tmp";
		
	/**
	 * Logs at error level under tag "L" with a "---->" prefix, while the file gets only the
	 * message.
	 */
	public static void d(String msg)
	{
		Log.e("L", "---->" + msg);
		writeLog(msg);		
	}
	
	//日志文件中带时间，方便查阅时间
	public static void d2(String msg)
	{
		Log.e("L", "-->>>" + msg);
		writeSpecialLog(msg);		
	}
	
    /**
     * Builds a new SimpleDateFormat on every call, so callers on different threads never share
     * one; uses the default time zone and a 24-hour clock.
     */
    public static String getCurTime(){
 	   SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
 	   Date date = new Date(System.currentTimeMillis());    
 	   String curTime = formatter.format(date);   	   
 	   return curTime;    
    }	
	
	// 初始化，整理旧历史文件存盘
	public static void init()
	{
		//文件夹初始化
		File f = new File(ThirdConstDefine.logPath);
		// mkdir creates only the last folder; if the folder is absent, later createNewFile calls
		// throw IOException, which the write methods print and drop.
		if(!f.exists()){
			f.mkdir();
		}
		//处理旧日志文件
		File f3 = new File(ThirdConstDefine.logPath + mOldFileName2);
		// 最老的去除
		if (f3.exists())
			f3.delete();
		// Rotation runs oldest first: ML3.tmp is deleted before ML2.tmp takes its name, and
		// ML2.tmp moves before ML.tmp takes its name, so each rename targets a name just freed.
		File f2 = new File(ThirdConstDefine.logPath + mOldFileName);
		// 前一个变成最老的
		if (f2.exists())
			f2.renameTo(new File(ThirdConstDefine.logPath + mOldFileName2));
		f = new File(ThirdConstDefine.logPath + mFileName);
		// 新的成为前一个
		if (f.exists())
			f.renameTo(new File(ThirdConstDefine.logPath + mOldFileName));
		initialized = true;
	}
	
	/**
	 * Reads the whole of ML2.tmp into memory and decodes it with the platform default charset;
	 * returns "" when the file is missing or a read fails.
	 */
	public static String readLog()
	{
		File file;
        
        try
        {        	
	            byte[] buffer = new byte[1024];
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            InputStream is;
	            
				file = new File(ThirdConstDefine.logPath + mOldFileName);
		        if (!file.exists())
					return "";		            	
		        
	           is = new FileInputStream(file);

	           int len;
	           while ((len = is.read(buffer)) != -1)
	           {
	        	   baos.write(buffer, 0, len);
	            }
	           is.close();
	           baos.close();

	           byte[] data = baos.toByteArray();
	           String resultStr = new String(data);
	           
	           return resultStr;
        } catch(FileNotFoundException e) {
			e.printStackTrace();
        } catch (IOException e) {
			e.printStackTrace();
        } 
        return "";
	}
	
	/**
	 * Opens the file in append mode for each message and closes it in finally; text is encoded
	 * with the default charset, and I/O errors are printed and dropped.
	 */
	public static void writeLog(String msg)
	{
        File file;
        OutputStream outStream;
        try {
        	file =  new File(ThirdConstDefine.logPath + mFileName);
            if (!file.exists())
            {
                file.createNewFile();
            }
            outStream = new FileOutputStream(file, true);
            try {
                outStream.write((msg + "\n").getBytes());
                outStream.flush();
            } finally {
                outStream.close();
            }
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }
	}
	
	public static void writeSpecialLog(String msg)
	{
        File file;
        OutputStream outStream;
        try {
        	file =  new File(ThirdConstDefine.logPath + mSpecialFileName);
            if (!file.exists())
            {
                file.createNewFile();
            }
            outStream = new FileOutputStream(file, true);
            msg = msg + "\n";
            // Each line is stored as "yyyy-MM-dd HH:mm:ss->message" followed by a newline.
            msg = getCurTime() + "->" + msg;
            try {
                outStream.write((msg).getBytes());
                outStream.flush();
            } finally {
                outStream.close();
            }
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }
	}	
}
