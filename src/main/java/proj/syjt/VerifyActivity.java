/*
 * Runs the startup checks that come before the game, moving through a chain of StateManager states
 * driven by Handler messages. onCreate prepares loggers, resources and a black full-screen view,
 * then posts INIT to an APPHandler, which steps through the network, disk and APK states. When
 * START_DOWNLOAD_RES arrives, the shared handler field is replaced by a RESHandler, and
 * NetworkMonitor and UnzipChecker are pointed at it, so later codes are read as resource-stage
 * codes. Each handler either enters a new state, forwards the message to StateManager.handle, or
 * calls showDialog, whose dialog comes from StateManager through onCreateDialog.
 */
package proj.syjt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.AbsoluteLayout;

import com.u8.sdk.U8SDK;

import java.util.ArrayList;

import proj.core.GameApplication;
import proj.core.StateManager;
import proj.core.ViewProtocol;
import proj.debug.Logger;
import proj.entry.AssetsHelper;
import proj.entry.CheckAPKVersionState;
import proj.entry.CheckFilesState;
import proj.entry.CheckNetworkState;
import proj.entry.CheckRESVersionState;
import proj.entry.CheckStoreDiskState;
import proj.entry.ClearSiteState;
import proj.entry.Constant;
import proj.entry.CopyAssetsState;
import proj.entry.DecompressRESState;
import proj.entry.DownloadAPKState;
import proj.entry.DownloadRESState;
import proj.entry.InstallAPKState;
import proj.entry.LibraryHelper;
import proj.entry.ResouceEntity;
import proj.entry.ResourceVersionHelper;
import proj.entry.WaitingHelper;
import proj.net.HttpConnector;
import proj.net.MultiThreadRetryBrokenHttpConnector;
import proj.net.NetworkMonitor;
import proj.net.RetryBrokenHttpConnector;
import proj.unions.ThirdMrg;
import proj.unions.cppmanager.CPPManager;
import proj.util.AssetsUtil;
import proj.util.Resources;
import proj.util.UnzipChecker;
import proj.util.Util;
import proj.xml.PullUpdateService;
import proj.xml.UpdateElement;

public class VerifyActivity extends Activity implements Constant{

    /* 单例指针 */
    private static VerifyActivity mActivity = null;
    /**
     * Returns the activity most recently passed through onCreate, or null before the first
     * onCreate; nothing here resets it.
     */
    public static VerifyActivity getInstance() {
        return mActivity;
    }
    
    /* handler 用于接收各种消息 */
    public Handler handler;
    
    private GameApplication application;
    private Logger logger;
    /**
     * Set to true only by an EXIT message; onDestroy reads it to decide whether StateManager.exit
     * runs.
     */
    private boolean needExit;
    
    /* bundle 用于储存activity间跳转的一些数据 */
    private Bundle bundle;
    /**
     * Holds the launching intent's extras, which are null when the intent carried none;
     * START_COPY_ASSETS passes it into CopyAssetsState.
     */
    public Bundle getBundle() {
    	return bundle;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The logger is fetched before super.onCreate so the debug lines just below it can already
    	// log.
    	application = GameApplication.getInstance();
        logger = application.getLogger();
        needExit = false;
    	logger.debug("create");
    	logger.debug("SDcard:" + Util.getSdCardPath());
    	
        /* 调用父类 onCreate */
        super.onCreate(savedInstanceState);
        
        CPPManager.getInstance().setCurActivity(this);
		CPPManager.getInstance().setScreenOrientationLandscape(this);
		
        /* 初始化单例 */
        mActivity = this;
        
        /* 获取自定义包传过来的参数 */
        Intent intent = this.getIntent();
        bundle = intent.getExtras();
        
        /* 初始化各种引擎内所使用的单例 */
        Resources.setAssetManager(getAssets());
        Resources.setResourceManager(getResources());
        
        // ViewPortRect is read as x, y, width, height: AbsoluteLayout.LayoutParams takes width and
        // height (indices 2 and 3), then x and y (indices 0 and 1).
        ResUpdateView mainView = new ResUpdateView(this, logger);
        
	    AbsoluteLayout.LayoutParams lp= new AbsoluteLayout.LayoutParams((int)ViewProtocol.ViewPortRect[2],
	    			(int)ViewProtocol.ViewPortRect[3],(int)ViewProtocol.ViewPortRect[0],(int)ViewProtocol.ViewPortRect[1]);
	    AbsoluteLayout viewlayout = new AbsoluteLayout(mActivity);
	    viewlayout.setBackgroundColor(Color.BLACK);
	    viewlayout.addView(mainView,lp);
	    
        /* 设置mainactiviy的显示view */
        setContentView(viewlayout);
        
        /* 为此Activity指定 handler 用于接收各种消息 */
        handler = new APPHandler();
        // NetworkMonitor gets the APPHandler for now; START_DOWNLOAD_RES later swaps in the
        // RESHandler.
        NetworkMonitor.setLogger(logger);
        NetworkMonitor.setHandler(handler);
        NetworkMonitor.getInstance().register(this);

        
        /* 初始化各种helper的logger */
        StateManager.setLogger(logger);
        HttpConnector.setLogger(logger);
        RetryBrokenHttpConnector.setLogger(logger);
        MultiThreadRetryBrokenHttpConnector.setLogger(logger);
        ResourceVersionHelper.setLogger(logger);
        LibraryHelper.setLogger(logger);
        AssetsHelper.setLogger(logger);
        // WaitingHelper is given this activity as its context rather than a logger.
        WaitingHelper.setContext(this);
        UnzipChecker.setLogger(logger);
        AssetsUtil.setLogger(logger);
        PullUpdateService.setLogger(logger);
        
        /*初始化UNION_ID*/
        GameActivity.unionId_Str = application.getString("UNION_ID");
        // The returned value is not used.
        application.getString("inner_id");
        // If UNION_ID is missing or not numeric, parseInt throws, the stack trace is printed and
        // GameActivity.unionId keeps whatever value it had before.
        try{
        	GameActivity.unionId = Integer.parseInt(GameActivity.unionId_Str);
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        /* 发送消息给handler */
        handler.sendEmptyMessage(APPHandler.INIT);
        // getDir creates the private library directory if it does not yet exist, so this logs the
        // path whether or not that directory was there before.
        logger.debug(U8SDK.getInstance().getApplication().getDir(application.getString("LIBRARY_DIR"), MODE_PRIVATE).getPath());
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// The dialog id is the handler message code passed to showDialog. StateManager is asked
    	// first; an unknown id falls back to the base Activity, which gives no dialog. Activity
    	// caches each dialog it creates, so this runs once per id.
    	Dialog dialog = StateManager.getInstance().showDialog(id);
    	if(dialog == null) {
    		dialog = super.onCreateDialog(id);
    	}
    	return dialog;
    }
    
    @Override
    protected void onDestroy() {
    	// Only EXIT sets needExit, so only that path shuts down StateManager here; EXIT_APP and a
    	// system-driven destroy skip it.
    	if(needExit)
    		StateManager.getInstance().exit();
    	NetworkMonitor.getInstance().unregister(this);
    	logger.debug("destroy");
    	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		   // On a first back press, if ThirdMrg.onExit returns true, super.onKeyDown is skipped,
		   // so the default back handling that would finish the activity does not start; repeats
		   // and other keys go to super.
		   if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			   if(ThirdMrg.getInstance().onExit(VerifyActivity.this)) {
				   return false;
			   }
		   }
		   return super.onKeyDown(keyCode, event);
    }
    
    @Override
	protected void onPause() {
		// StateManager is paused before super.onPause and resumed after super.onResume, so it only
		// runs while the activity is in the foreground.
		StateManager.getInstance().pause();
		logger.debug("pause");
		super.onPause();
	}
	
	@Override
	protected void onResume() {
    	super.onResume();
		StateManager.getInstance().resume();
		logger.debug("resume");
	}
	
	/**
	 * Message codes for the first stage. EXIT, EXIT_APP and FATAL_ERROR use the same values as in
	 * RESHandler, so both handlers treat those codes the same way.
	 */
	private class APPHandler extends Handler {
		public static final int EXIT = 0;
		public static final int EXIT_APP = -1;
		public static final int FATAL_ERROR = -2;

		public static final int INIT = 1;
		public static final int START_CHECK_STORE = 2;
		public static final int START_CHECK_APK = 3;
		public static final int START_DOWNLOAD_APK = 4;
		public static final int START_INSTALL_APK = 5;

		public static final int FILE_WAITING = 11;

		public static final int STORE_WAITING = 21;

		public static final int NETWORK_WAITING = 31;
		public static final int NETWORK_FINISHED = 32;
		public static final int NETWORK_TOCONNECT = 33;

		public static final int APK_EXIST = 41;
		public static final int APK_UPDATE = 42;
		public static final int APK_DOWNLOAD = 43;
		public static final int APK_INSTALL = 44;
		public static final int APK_INSTALL_SUCCESS = 45;
		public static final int APK_INSTALL_FAIL = 46;

		public static final int RES_UPDATE = 51;
		
		public static final int START_DOWNLOAD_RES = 6;
		
		public static final int START_COPY_ASSETS =100;

		public static final int LIBRARY_CHECKIN = 1006;

		public static final int DOWNLOAD_TIMEOUT = 1001;
		
		public static final int CREATE_PLAYER_ROLE = 1002;

		public static final int CREATE_PLAYER_COMPLETE = 1003;

		public static final int LOGIN_COMPLETE = 1004;
		
		public static final int SERVICE_ZONE_DATA_UPDATE = 1005;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT:
				// INIT starts the chain with the network check.
				StateManager.getInstance().entry(new CheckNetworkState(VerifyActivity.this, handler, logger));
				break;

			case START_CHECK_STORE:
				StateManager.getInstance().entry(new CheckStoreDiskState(VerifyActivity.this, handler, logger));
				break;

			case FILE_WAITING:
				// For the dialog cases, the message code itself is used as the dialog id.
				showDialog(msg.what);
				break;

			case STORE_WAITING:
				showDialog(msg.what);
				break;

			case NETWORK_WAITING:
			case NETWORK_FINISHED:
			case NETWORK_TOCONNECT:
				showDialog(msg.what);
				break;

			case START_CHECK_APK:
				StateManager.getInstance().entry(new CheckAPKVersionState(VerifyActivity.this, handler, logger));
				break;

			case APK_EXIST:
			case APK_UPDATE:
			case APK_DOWNLOAD:
			case APK_INSTALL:
			case APK_INSTALL_SUCCESS:
			case APK_INSTALL_FAIL:
				showDialog(msg.what);
				break;
			case RES_UPDATE:
				showDialog(msg.what);
				break;
			case START_DOWNLOAD_APK:
				// A missing "apk_download_version" reads as 0, the Bundle.getInt default.
				String url = msg.getData().getString("url");
				int apkDownloadVersion = msg.getData().getInt("apk_download_version");
				StateManager.getInstance().entry(new DownloadAPKState(VerifyActivity.this, apkDownloadVersion, url, handler, logger));
				break;

			case START_INSTALL_APK:
				String apkPath = msg.getData().getString("apk_path");
				StateManager.getInstance().entry(new InstallAPKState(VerifyActivity.this, apkPath, handler, logger));
				break;
			case START_DOWNLOAD_RES:
				// From here on, every component that holds the new handler must send RESHandler
				// codes. Code 7 is posted straight away to start the resource version check on the
				// new handler.
				handler = new RESHandler();
				NetworkMonitor.setHandler(handler);
				UnzipChecker.setHandler(handler);
				handler.sendEmptyMessage(RESHandler.IN_CHECK_RES_VERSION);
				break;
			case START_COPY_ASSETS:
				// Passes the launch extras on, which may be null.
				StateManager.getInstance().entry(new CopyAssetsState(VerifyActivity.this, bundle, handler, logger));
				break;
			
			case DOWNLOAD_TIMEOUT:
				showDialog(msg.what);
				break;
			case LIBRARY_CHECKIN:
			case CREATE_PLAYER_ROLE:
			case CREATE_PLAYER_COMPLETE:
				// These codes are not read by this handler; they go to whatever state StateManager
				// currently holds.
				StateManager.getInstance().handle(msg);
				break;
			case LOGIN_COMPLETE:
				showDialog(msg.what);
				break;
				
			
			// onDestroy is called directly so that StateManager.exit and the NetworkMonitor
			// unregister happen right away, before application.exit; finish alone would only
			// schedule the destroy.
			case EXIT:
				needExit = true;
				finish();
				onDestroy();
				application.exit();
				break;

			case EXIT_APP:
				// Closes just this activity without StateManager.exit, since needExit stays false
				// when onDestroy runs.
				needExit = false;
				finish();
				break;

			case FATAL_ERROR:
				showDialog(msg.what);
				break;
			case SERVICE_ZONE_DATA_UPDATE:
				showDialog(msg.what);
				break;
				
			default:
				logger.warn("APPHandler receive Unknow msg:" + msg.what);
				break;
			}
		}
	}

	/**
	 * Message codes for the resource stage, active once START_DOWNLOAD_RES has installed this
	 * handler.
	 */
	private class RESHandler extends Handler {
		public static final int EXIT = 0;
		public static final int EXIT_APP = -1;
		public static final int FATAL_ERROR = -2;

		public static final int IN_CHECK_RES_VERSION = 7;
		public static final int IN_DOWNLOAD_RES = 8;
		public static final int IN_DECOMPRESS_RES = 9;
		public static final int IN_CLEAR_SITE = 101;
		public static final int SHOW_LOGIN_DIALOG = 102;
		public static final int SHOW_GAME_DIALOG = 103;

		public static final int CHECK_FILES = 201;
		public static final int CHECK_ASSETS_FINISH = 202;
		public static final int START_DOWNLOAD_LIBRARY = 203;

		public static final int DISK_FEWER = 71;
		public static final int DISK_EXIST = 72;
		public static final int DISK_STORE = 73;

		public static final int NETWORK_WAITING = 81;
		public static final int NETWORK_FINISHED = 82;
		public static final int NETWORK_SETTINGS = 83;
		public static final int NETWORK_CHOICE = 88;

		public static final int DOWNLOAD_WAITING = 91;
		public static final int DOWNLOAD_SUCCESS = 92;
		public static final int RES_WAITING = 93;
		public static final int RES_FINISHED = 94;
		public static final int RES_ERROR = 95;
		public static final int RES_CONFIRM = 96;
		public static final int DOWNLOAD_FAIL = 97;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IN_CLEAR_SITE:
				StateManager.getInstance().entry(new ClearSiteState(VerifyActivity.this, handler, logger));
				break;
			
			case IN_CHECK_RES_VERSION:
				StateManager.getInstance().entry(new CheckRESVersionState(VerifyActivity.this, handler, logger));
				break;

			case IN_DOWNLOAD_RES:
				// The sender must put an UpdateElement under "update_element"; any other type
				// makes this cast throw ClassCastException.
				UpdateElement updateElement = (UpdateElement) (msg.getData().getSerializable("update_element"));
				StateManager.getInstance().entry(
						new DownloadRESState(VerifyActivity.this, updateElement, handler, logger));
				break;
				
			case CHECK_FILES:
				StateManager.getInstance().entry(new CheckFilesState(VerifyActivity.this, handler, logger));
				break;

			case IN_DECOMPRESS_RES:
				// An unchecked cast: the list elements are not checked here, so a wrong element
				// type only fails later, when the list is read.
				ArrayList<ResouceEntity> resourceArrayList = (ArrayList<ResouceEntity>) (msg.getData().getSerializable("resource_array_list"));
				// Missing version keys read as 0.
				int resourceDownloadVersion = msg.getData().getInt("resource_download_version");
				int libraryDownloadVersion = msg.getData().getInt("library_download_version");
				StateManager.getInstance().entry(
						new DecompressRESState(VerifyActivity.this, libraryDownloadVersion,
								resourceDownloadVersion, resourceArrayList, handler, logger));
				break;
			case START_DOWNLOAD_LIBRARY:
			case CHECK_ASSETS_FINISH:	
				StateManager.getInstance().handle(msg);
				break;
			case DISK_FEWER:
			case DISK_EXIST:
			case DISK_STORE:
				showDialog(msg.what);
				break;

			case NETWORK_WAITING:
			case NETWORK_SETTINGS:
			// The unnamed codes 84 to 87, lying between NETWORK_SETTINGS and NETWORK_CHOICE, are
			// also shown as dialogs under their own ids.
			case 84:
			case 85:
			case 86:
			case 87:
			case NETWORK_CHOICE:
				showDialog(msg.what);
				break;

			// Unlike APPHandler's NETWORK_FINISHED (32), which shows a dialog, this code (82) is
			// handed to the current state.
			case NETWORK_FINISHED:
				StateManager.getInstance().handle(msg);
				break;

			case RES_ERROR:
			case DOWNLOAD_WAITING:
			case DOWNLOAD_FAIL:
			case DOWNLOAD_SUCCESS:
				showDialog(msg.what);
				break;
			case RES_WAITING:
			case RES_FINISHED:
				StateManager.getInstance().handle(msg);
				break;
			case RES_CONFIRM:
				showDialog(msg.what);
				break;

			case EXIT:
				needExit = true;
				finish();
				onDestroy();
				application.exit();
				break;

			case EXIT_APP:
				needExit = false;
				finish();
				break;

			case FATAL_ERROR:
				showDialog(msg.what);
				break;

			case SHOW_LOGIN_DIALOG:
				// With no GameActivity instance yet, LoginGameActivity is launched. Otherwise the
				// existing instance is cast to LoginGameActivity and asked to show the login.
				if(GameActivity.getInstance() == null){
					Intent intent = new Intent(VerifyActivity.getInstance(), LoginGameActivity.class);
					VerifyActivity.getInstance().startActivity(intent);
				}else{
					((LoginGameActivity)GameActivity.getInstance()).showLogin();
				}
				
				break;
			case SHOW_GAME_DIALOG:
				if(GameActivity.getInstance() == null){
					// Launches LoginGameActivity with an empty extras Bundle when no game activity
					// exists; otherwise the existing instance moves on through enterSecond.
					Intent gameIntent = new Intent(VerifyActivity.mActivity, LoginGameActivity.class);

			        Bundle extras = new Bundle();
			        gameIntent.putExtras(extras);
					VerifyActivity.mActivity.startActivity(gameIntent);
				}else{
					GameActivity.getInstance().enterSecond();
				}
				
				break;
				
				
			default:
				// Codes not matched above are only logged and otherwise dropped.
				logger.warn("RESHandler receive Unknow msg:" + msg.what);
				break;
			}
		}
	}
}
