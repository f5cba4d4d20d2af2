/*
 * Bridges a Cocos2d-x C++ game layer and the Android side. Keys sent from C++ arrive at
 * recvMsgFromCPlusPlus or returnResultToCPP and are dispatched by string comparison to services,
 * payment, role reporting and value lookups, while send and exitGame push keys back to C++. One
 * lazily created instance holds the current activity, the tracked activities, a screen-size cache
 * and an initialised flag. Sending to C++ and getResultFromCPP only work after C++ reports
 * Third_ThirdPlatformManager_Has_Created_C2J. setCurActivity must run before anything that uses
 * mActivity, such as starting services, reading preferences or measuring the screen.
 */
package proj.unions.cppmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.u8.sdk.UserExtraData;
import com.u8.sdk.plugin.U8User;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

import proj.core.GameApplication;
import proj.entry.Constant;
import proj.entry.ResourceVersionHelper;
import proj.net.DownloadChecker;
import proj.pushservice.CreateDialogService;
import proj.pushservice.LocalDialogService;
import proj.syjt.GameActivity;
import proj.syjt.LoginGameActivity;
import proj.syjt.VerifyActivity;
import proj.unions.IUnion;
import proj.unions.ThirdMrg;
import proj.unions.general.L;
import proj.unions.general.OrderIdCreator;
import proj.util.UnzipChecker;

public class CPPManager implements Constant, IUnion
{
	private static CPPManager mInstance = null;
	/**
	 * Keys ending in C2J, plus Third_RoleInfo_Report, are matched on input in recv or
	 * returnResultToCPP. Keys ending in J2C are only passed out to
	 * Cocos2dxHelper.sendMsgToCPlusPlus.
	 */
	public final String Third_Install_Apk_Zip_Dir_C2J = "Third_Install_Apk_Zip_Dir_C2J";
	public final String Third_Install_Apk_Zip_Filter_C2J = "Third_Install_Apk_Zip_Filter_C2J";
	public final String Third_ThirdPlatformManager_Has_Created_C2J = "Third_ThirdPlatformManager_Has_Created_C2J";
	public final String Third_Log_Debug_C2J = "Third_Log_Debug_C2J";
	public final String Third_RoleInfo_Has_Finished_C2J = "Third_RoleInfo_Has_Finished_C2J";	
	public final String Third_Login_UserName_C2J = "Third_Login_UserName_C2J";
	public final String Third_Login_UserPassword_C2J = "Third_Login_UserPassword_C2J";
	public final String Third_Login_IP_C2J = "Third_Login_IP_C2J";
	public final String Third_Login_Port_C2J = "Third_Login_Port_C2J";
	public final String Third_Login_UniondId_C2J = "Third_Login_UniondId_C2J";
	public final String Third_GameRes_Path_C2J = "Third_GameRes_Path_C2J";
	public final String Third_Show_Login_C2J = "Third_Show_Login_C2J";
	public final String Third_Show_Payment_C2J = "Third_Show_Payment_C2J";
	public final String Third_Mobile_Model_C2J = "Third_Mobile_Model_C2J";
	public final String Third_Emulator_Check_C2J = "Third_Emulator_Check_C2J";
	public final String Third_Local_Service_C2J = "Third_Local_Service_C2J";
	public final String Third_Local_ResVersion_C2J = "Third_Local_ResVersion_C2J";
	
	public final String Third_CPPPlarformManager_Has_Created_J2C = "Third_CPPPlarformManager_Has_Created_J2C";
	public final String Third_Enter_Second_J2C = "Third_Enter_Second_J2C";
	public final String Third_Exit_Game_J2C = "Third_Exit_Game_J2C";
	public final String Third_Ios_Check_J2C = "Third_Ios_Check_J2C";
	public final String Third_RoleInfo_Report = "Third_RoleInfo_Report";	
	private Activity mActivity = null;
	/**
	 * A value of -1 marks the size as not yet measured; getWidth and getHeight fill both fields on
	 * first use.
	 */
	private int mWidth = -1;
    private int mHeight = -1;
	/**
	 * Set only by the created message in recv. Until then send drops every message and
	 * getResultFromCPP returns a fixed notice.
	 */
	private boolean isInitCPPManager = false;
	/**
	 * Forwarded to C++ when the created message arrives, so iosCheck must be called before then
	 * for a new value to reach C++.
	 */
	private String iosCheck = "0";
    private GameApplication application;
    private List<Activity> mActivityLists; 
    
	/**
	 * Reads flags from GameActivity's instance, so that activity must already exist. Each check
	 * only writes an error log.
	 */
	private void checkEmulatorAndDebug() {
		/** 检测是否被调试 */
		ApplicationInfo info = GameActivity.getInstance().getApplicationInfo();   
		if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
			Log.e("com.droider.antidebug","程序被修改为可调试状态");
		}
		if(Debug.isDebuggerConnected()){
			Log.e("com.droider.antidebug","检测到测试器");
		}
		
		/***************************检测是否是运行在模拟器*******************************************/
		if(isRunningInEmualtor()) {
			Log.e("com.droider.antidebug","检测到模拟器");
		}
		// detection results are only logged; the game is never closed here
		if(false) {
			GameApplication.getInstance().exit();
		}
	 
	}
	
	/**
	 * Deletes depth first, so children go before their directory, which must be empty to be
	 * removed. A null listFiles result is treated like an empty directory. A path that is neither
	 * a file nor a directory is left alone.
	 */
	public static void deleteFile(File file) {  
	    if (file.isFile()) {  
	        file.delete();  
	        return;  
	    }  
	    if(file.isDirectory()){  
	        File[] childFiles = file.listFiles();  
	        if (childFiles == null || childFiles.length == 0) {  
	            file.delete();  
	            return;  
	        }  
	        for (int i = 0; i < childFiles.length; i++) {  
	            deleteFile(childFiles[i]);  
	        }  
	        file.delete();  
	    }  
	}

	/**
	 * Skips null entries and activities already finishing. Entries stay in the list after they are
	 * finished.
	 */
	private void finishAllActivity() {
        for(int i=0; i<mActivityLists.size(); i++)
        {
                if(mActivityLists.get(i)!=null&&!mActivityLists.get(i).isFinishing())
                {
                        mActivityLists.get(i).finish();                        
                }
        }
    }
	/**
	 * Created on first call, with no locking, so the first call should come from a single thread.
	 */
	public static CPPManager getInstance()
	{
		if(mInstance==null)
			mInstance = new CPPManager();
		return mInstance;
	}

	private void getScreenParameters() {
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		mWidth = dm.widthPixels; 
		mHeight = dm.heightPixels;
	}
	/**
	 * 获取版本号
	 */
	public static String getVersionCode(Context ctx) {
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			return String.valueOf(pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "10200?";
		}
	}
	private static boolean isEmpty(String str) {
	return str == null || str.equals("");
	}

	/**
	 * Compares by reference, so the same Activity object is never added twice, though two
	 * instances of one activity class can both be tracked.
	 */
	private boolean isExistActivity(Activity act)
	{
	        for(int i=0; i<mActivityLists.size(); i++)
	        {
	                if(act==mActivityLists.get(i))
	                {
	                        return true;
	                }
	        }
	        return false;
	}
	
	/**
	 * value comes from the beginIndex argument and jsonObj from parsed endIndex. Keys that do not
	 * match fall through to a debug log.
	 */
	private void recv(final String key, final String value, JSONObject jsonObj) 
	{
		if(key.equals(Third_ThirdPlatformManager_Has_Created_C2J))
		{
			isInitCPPManager = true;
			checkEmulatorAndDebug();
			// This order matters: the flag is set first, because these two sends go directly
			// through Cocos2dxHelper and do not depend on it.
			Cocos2dxHelper.sendMsgToCPlusPlus(Third_CPPPlarformManager_Has_Created_J2C,"2","");
			Cocos2dxHelper.sendMsgToCPlusPlus(Third_Ios_Check_J2C,iosCheck,"");
		}
		else if(key.equals(Third_RoleInfo_Has_Finished_C2J)){
            L.d("role data:"+value);
			// The id built from value, with the suffix appended, goes to CreateDialogService
			// before the JSON is read. The service therefore starts even if the role fields below
			// are missing.
			String data = OrderIdCreator.createOrderId(value)+"Z1";
			
			Intent intent = new Intent(mActivity,CreateDialogService.class);
			intent.putExtra("info",data);
			mActivity.startService(intent);

			
			// A missing or mistyped field throws and skips the whole submission silently; the
			// service started above is not undone.
			try {
				String roleId			= jsonObj.getString("roleId");
				String roleName 		= jsonObj.getString("roleName");
				int roleLevel 		= jsonObj.getInt("roleLevel");
				int serverId 		= jsonObj.getInt("serverId");
				String serverName 	= jsonObj.getString("serverName");
				
				JSONObject obj = new JSONObject();
				obj.put("roleId",roleId);
				obj.put("roleName",roleName);
				obj.put("roleLevel",roleLevel);
				obj.put("zoneId",serverId);
				obj.put("zoneName",serverName);
				
				UserExtraData extraData = new UserExtraData();
				// 3: entering the game
				extraData.setDataType(3);
				extraData.setRoleID(roleId);
				extraData.setRoleName(roleName);
				// The level is reported to the SDK as text, for example 35 becomes "35".
				extraData.setRoleLevel(roleLevel+"");
				extraData.setServerID(serverId);
				extraData.setServerName(serverName);
				U8User.getInstance().submitExtraData(extraData);
				Log.e("", "提交游戏扩展数据功能调用成功");
			     
			}catch(Exception e){
				
			}
            L.d("user define data:"+data);
		}
		else if(key.equals(Third_RoleInfo_Report)){
			try{
				// All fields are read on the calling thread, so a missing or mistyped field stops
				// the report before any thread starts.
				final String roleId		= jsonObj.getString("roleId");
				final String roleName 	= jsonObj.getString("roleName");
				final int roleLevel 	= jsonObj.getInt("roleLevel");
				final int zoneId 		= jsonObj.getInt("serverId");
				final String zoneName 	= jsonObj.getString("serverName");
				jsonObj.getInt("rmb");
				final int roleVip 		= jsonObj.getInt("roleVip");
				final String unionId 	= jsonObj.getString("unionId");
				
				// The HTTP post runs on its own thread, which keeps network work off the caller's
				// thread. Failures there are only printed.
				Thread thread = new Thread(new Runnable(){
					@Override
					public void run() {						
						try{

                            String cpChannelId= application.getString("UNION_ID");

							HttpPost post = new HttpPost(application.getString("U8_ROLE_URL"));
														
							List<NameValuePair> params = new ArrayList<NameValuePair>(); 							
							// userID is read from LoginGameActivity at the moment the thread runs,
							// not when the message arrived.
							params.add(new BasicNameValuePair("userID", LoginGameActivity.userId));
							params.add(new BasicNameValuePair("roleID", roleId));
							params.add(new BasicNameValuePair("roleName",  roleName));
							params.add(new BasicNameValuePair("roleLevel", String.valueOf(roleLevel)));
							params.add(new BasicNameValuePair("serverID", String.valueOf(zoneId)));
							params.add(new BasicNameValuePair("serverName", zoneName));
						    params.add(new BasicNameValuePair("vip", String.valueOf(roleVip)));
							params.add(new BasicNameValuePair("society", unionId));							
                            params.add(new BasicNameValuePair("cpChannelID", cpChannelId));
							
							// Sends the fields as a UTF-8 form body, so non-ASCII role and server
							// names keep their characters.
							post.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
							
							HttpClient client = new DefaultHttpClient();
							HttpResponse response =  client.execute(post);
							if(response.getStatusLine().getStatusCode()==200){  
								String result = EntityUtils.toString(response.getEntity(),"UTF-8");
								Log.d("result is ", result);
							}else{
								Log.d("result is", "请求失败");
							}
							// Releases the client's connection, read or not.
							client.getConnectionManager().shutdown();

						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
				
				thread.start();
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}		
		else if(key.equals(Third_Show_Login_C2J)) {
			// Posts an empty message to VerifyActivity's handler only when a GameActivity instance
			// exists. The message is dropped otherwise.
			if(GameActivity.getInstance() != null) {
	        	VerifyActivity.getInstance().handler.sendEmptyMessage(102);        	
	        } 
		} 
		else if(key.equals(Third_Local_Service_C2J)) {
			Intent intent = new Intent(mActivity,LocalDialogService.class);
            intent.putExtra("info", value);
            mActivity.startService(intent);
		}
		else if(key.equals(Third_Show_Payment_C2J)) {
			// Needs at least ten fields separated by "#"; shorter input is ignored with no log.
			// Because split drops trailing empty strings, "1#2#3#4#5#6#7#8#9#" gives nine fields
			// and is ignored.
			String[] arr = value.split("#");
			if(arr.length >= 10) {
				Bundle dataBundle = new Bundle();
				dataBundle.putString("PAY_SERVER_ID",arr[0]);
				dataBundle.putString("PAY_LOGIN_ID", arr[1]);
				dataBundle.putString("PAY_UUID", arr[2]);
				dataBundle.putString("PAY_GOODS_ID", arr[3]);
				dataBundle.putString("PAY_GOODS_NAME", arr[4]);
				dataBundle.putString("PAY_GOODS_PRICE", arr[5]);
				dataBundle.putString("PAY_GOODS_NUM", arr[6]);
				dataBundle.putString("PAY_EXTRA_MSG",arr[7]);
				dataBundle.putString("PAY_NICKNAME",arr[8]);
				dataBundle.putString("PAY_LEVEL",arr[9]);
				// Fields past the tenth are not read. The Bundle keys give each position's meaning
				// to ThirdMrg.doPay.
				ThirdMrg.getInstance().doPay(GameActivity.getInstance(), dataBundle);
			}
		}
		else if(key.equals(Third_Log_Debug_C2J)) {
			L.d("debug:"+value);
		}
		else{
			L.d("no eventType :"+key);
		}
	}
	
	public void exitGame(boolean isExit) 
	{
		// true is sent as "1" and false as "0". Like every send, it is dropped before
		// initialisation.
		int exit = isExit?1:0;
		send(Third_Exit_Game_J2C,""+exit,"");
	}
	
	public Activity getCurActivity()
	{
		return mActivity;
	}
	
	public int getHeight()
	{
		// Measures the screen from mActivity on first use, so mActivity must be set before the
		// first call. Later calls return the cached value even after rotation.
		if(mHeight<0)
			getScreenParameters();
		return mHeight;
	}
	
	public String getResultFromCPP(String key,String beginIndex,String endIndex)
	{
		if(isInitCPPManager==false)
		{
			return "Has not been initialized!";
		}
		else
		{
			return Cocos2dxHelper.getResultFromCPP(key,beginIndex,endIndex);
		}
	}
	
	public String getUserDefineData()
	{
		return "";
	}
	
	public int getWidth()
	{
		if(mWidth<0)
			getScreenParameters();
		return mWidth;
	}
	public void iosCheck(String check){
		this.iosCheck = check;
	}
	/**
	 * Runs getprop and reads its first output line. The result is true only when that line parses
	 * to exactly 1. Any failure gives false, including a failed exec, an empty or non-numeric
	 * line, or interruption.
	 */
	boolean isRunningInEmualtor() {
		boolean rv = false;
		Process process = null;
		DataOutputStream os = null;
		try {
			String command = "getprop ro.kernel.qemu";
			process = Runtime.getRuntime().exec(command); 
			os = new DataOutputStream(process.getOutputStream());
			BufferedReader bufferedReader = new BufferedReader(new   InputStreamReader(process.getInputStream(),"GBK")); 
			// Writes "exit" to the process's standard input and flushes before waiting for the
			// process to end.
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
			String qemuProp = bufferedReader.readLine();
			int qemu = Integer.valueOf(qemuProp);
			if(qemu == 1) {
				rv = true;
			}else {
				rv = false;
			}
		} catch (Exception e) {
		}
		finally {
			try {
				if (os != null) {
					os.close();
				}
				// When exec fails, process is null and this call throws. The inner catch absorbs
				// that, so the method still returns false.
				process.destroy();
			} catch (Exception e) {
			}
		}
		return rv;
	}	
	public String readLocalFile(String key)
	{
		// readLocalFile, writeLocalFile and removeLocalFile all use the same private preferences
		// file of mActivity, so the values they handle are shared. A missing key reads as "".
		SharedPreferences pref = mActivity.getSharedPreferences("", Context.MODE_PRIVATE);
        return pref.getString(key, "");
	}
	
	public void recvMsgFromCPlusPlus(String key,String beginIndex, String endIndex)
	{
		try
		{
			// The third argument must be a JSON object string for every key. If parsing fails, the
			// message is only logged and not dispatched, even for keys that never read the JSON.
			JSONObject jsonObj = new JSONObject(endIndex);
			recv(key,beginIndex,jsonObj);
		}
		catch(JSONException e)
		{
			L.d(CPPManager.class.getName()+":"+e.getMessage());
		}
	}
	
	public void releaseGameRes()
	{
		// Finishes tracked activities and stops the download and unzip checkers before killing the
		// process, so they are told to stop before the process ends.
		finishAllActivity();
		DownloadChecker.finishAll();
		UnzipChecker.finishAll();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
	
	public void removeLocalFile(String key)
	{
		SharedPreferences p = mActivity.getSharedPreferences("", Context.MODE_PRIVATE);
		// commit writes the change synchronously before returning.
		p.edit().remove(key).commit();
	}
	
	/**
	 * Keys not listed here return "". Lookups run even before initialisation, unlike send.
	 */
	public String returnResultToCPP(String key,String beginIndex, String endIndex)
	{
		String result="";
		
		if(key.equals(Third_Install_Apk_Zip_Dir_C2J))
			result = VerifyActivity.getInstance().getApplicationInfo().sourceDir;
		else if(key.equals(Third_Install_Apk_Zip_Filter_C2J)) {
			result = "pkm";
		}else if(key.equals(Third_Login_UserName_C2J)) {
			result = GameActivity.nameP;
		}else if(key.equals(Third_Login_UserPassword_C2J)) {
			result = GameActivity.pwP;
		}else if(key.equals(Third_Login_IP_C2J)) {
			result = GameApplication.getKey("LOGIN_IP");
		}else if(key.equals(Third_Login_Port_C2J)) {
			result = GameApplication.getKey("LOGIN_PORT_SOCKET");
		}else if(key.equals(Third_Login_UniondId_C2J)) {
			result = GameApplication.getKey("UNION_ID");
		}else if(key.equals(Third_GameRes_Path_C2J)) {
			result = GameApplication.getGamePath();
		}else if(key.equals(Third_Mobile_Model_C2J)) {
			result = "Unsupported";
			try {
			      // The model name is URL-encoded, so a model "Pixel 7" is returned as "Pixel+7".
			      // "Unsupported" is kept only if encoding throws.
			      result = URLEncoder.encode(Build.MODEL,"utf-8");
			    } catch (UnsupportedEncodingException e) {
			    }
		}else if(key.equals(Third_Local_ResVersion_C2J)) {
			result = String.valueOf(ResourceVersionHelper.getInstance().getResourceVersion());
		}
		
		
		return result;
	}
	
	public void send(String key, String beginIndex, String endIndex)
	{
		// Messages sent before initialisation are discarded rather than queued.
		if(isInitCPPManager)
			Cocos2dxHelper.sendMsgToCPlusPlus(key,beginIndex,endIndex);
	}
	
	public void setCurActivity(Activity activity)
	{
		// The current activity is replaced on every call, but the list only grows.
		// finishAllActivity later finishes every activity ever registered here.
		mActivity = activity;
		if(isExistActivity(mActivity)==false)
			mActivityLists.add(mActivity);
	}
	
	public void setScreenOrientationLandscape(Activity activity)
	{
		// requestWindowFeature must be called before the activity's content view is set, or the
		// platform throws, so this method belongs early in onCreate. Despite the method name, no
		// orientation is set here.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public void writeLocalFile(String key,String value)
	{
		SharedPreferences p = mActivity.getSharedPreferences("", Context.MODE_PRIVATE);
		// The key is removed and committed first, and the new value is written in a second commit,
		// so a reader between the two commits sees the key as absent.
		p.edit().remove(key).commit();
		p = mActivity.getSharedPreferences("", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		editor.putString(key,value);
		editor.commit();
	}
	
	public CPPManager()
	{
		// The list must exist before setCurActivity. The application reference is used when role
		// reports read their URL and channel id.
		application = GameApplication.getInstance();
        mActivityLists = new ArrayList<Activity>();
	}
}
