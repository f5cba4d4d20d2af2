/*
 * Puts a login layer over the game and drives the U8SDK login. uiInit builds a black full-screen
 * layer with a scaled background and a "go" button, and asks for a login at once. sdkInit runs
 * after super.onCreate and registers the SDK listener. On a successful auth result the listener
 * posts "userId#token" to myHandler. Its handleMessage calls noticeServer, which stores the
 * credentials and calls enterSecond, and loginEnd then hides the layer. showLogin shows the layer
 * again and starts a new login. Each lifecycle callback passes to U8SDK before the superclass
 * forwards it to ThirdMrg.
 */
package proj.syjt;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.u8.sdk.IU8SDKListener;
import com.u8.sdk.InitResult;
import com.u8.sdk.PayResult;
import com.u8.sdk.U8SDK;
import com.u8.sdk.plugin.U8User;
import com.u8.sdk.verify.UToken;

import java.io.IOException;
import java.io.InputStream;

import proj.core.ViewProtocol;
import proj.unions.cppmanager.CPPManager;
import proj.unions.general.L;
import proj.unions.third.ThirdPay;
import proj.util.Resources;
import proj.util.Utils;

public class LoginGameActivity extends GameActivity {

    /**
     * Null until uiInit reaches its creation; loginBegin and loginEnd dereference it, and it stays
     * null if an asset fails to load.
     */
    private AbsoluteLayout mLoginUI = null;
	public static String userId = "";
	/**
	 * Created with no looper argument, so it joins the looper of the thread that builds the
	 * activity; noticeServer runs from that queue.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			L.d("############# handleMessage #############");
			// Reads the key that noticeServer_asyn writes.
			String sid = msg.getData().getString("sid");
			noticeServer(sid);
		}
	};

    public void showLogin() {
        L.d("================showLogin====================== ");
        // Shows the layer first, so the screen is covered while the SDK login is in progress.
        loginBegin();
        thirdLogin();
    }

    @Override
    public void enterSecond() {
        L.d("================enterSecond====================== ");
        super.enterSecond();
        // Hides the layer only after the superclass has sent the continue message to the native
        // side.
        loginEnd();
    }

    @Override
    public void loginBegin() {
        L.d("================loginBegin====================== ");
        super.loginBegin();
        // Needs mLoginUI, so this override works only after uiInit has built the layer.
        mLoginUI.setVisibility(View.VISIBLE);
    }

    @Override
    public void loginEnd() {
        L.d("================loginEnd====================== ");
        super.loginEnd();
        mLoginUI.setVisibility(View.GONE);
    }

    @Override
    protected void uiInit(FrameLayout gamePlayUI) {
        try {
            L.d("================uiInit begin====================== ");
            // Both bitmaps and the button position are scaled by the same view-port factors.
            float scaleX = ViewProtocol.ScaleX;
            float scaleY = ViewProtocol.ScaleY;
            AssetManager am = Resources.getAssetManager();

            // Each stream is closed right after decoding; an IOException from either open skips
            // the rest of the setup and goes to the catch.
            InputStream in = am.open("login/login_bg.png");
            Bitmap bg = BitmapFactory.decodeStream(in);
            in.close();
            bg = Utils.resizeImage(bg, scaleX, scaleY);
            in = am.open("login/login_go.png");
            Bitmap goTid = BitmapFactory.decodeStream(in);
            in.close();
            goTid = Utils.resizeImage(goTid, scaleX, scaleY);

            // Holds the background; the layout params below give it the view port's size and
            // position.
            AbsoluteLayout bgView = new AbsoluteLayout(GameActivity.getInstance());
            BitmapDrawable bgD = new BitmapDrawable(bg);
            bgView.setBackgroundDrawable(bgD);

            TextView wxGoView = new TextView(bgView.getContext());
            BitmapDrawable wxGoD = new BitmapDrawable(goTid);
            wxGoView.setBackgroundDrawable(wxGoD);
            // The button's offsets inside bgView (itself at the view port's origin) are design x
            // and y times ScaleX and ScaleY; for example, with ScaleY 1.5 the y offset is 530 * 1.5 = 795.
            AbsoluteLayout.LayoutParams wxGoP = new AbsoluteLayout.LayoutParams(
                    goTid.getWidth(), goTid.getHeight(), (int) (ViewProtocol
                            .ScaleX * 560.0F), (int) (ViewProtocol.ScaleY * 530.0F));
            bgView.addView(wxGoView, wxGoP);

            // Gives the button press feedback without replacing its click listener.
            zoomState(wxGoView);

            // 立即尝试登陆
            thirdLogin();

            // A tap on the button starts another login, for example after a failed token request.
            wxGoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginGameActivity.this.thirdLogin();
                }
            });

            // The black backdrop fills whatever the view-port rectangle leaves uncovered. The
            // rectangle array is read as x, y, width, height: with {0, 60, 1280, 600}, bgView is
            // 1280×600 at (0, 60).
            mLoginUI = new AbsoluteLayout(GameActivity.getInstance());
            mLoginUI.setBackgroundColor(Color.BLACK);
            AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
                    (int) ViewProtocol.ViewPortRect[2],
                    (int) ViewProtocol.ViewPortRect[3],
                    (int) ViewProtocol.ViewPortRect[0],
                    (int) ViewProtocol.ViewPortRect[1]);
            mLoginUI.addView(bgView, layoutParams);
            // Added as the last child of gamePlayUI, so it draws above any children added before
            // it.
            gamePlayUI.addView(mLoginUI);

            L.d("================uiInit end====================== ");
        } catch (IOException e) {
            // Only logged; whatever layer was built up to the failure stays as it is.
            e.printStackTrace();
        }
    }
    private void noticeServer(String person_id_token)
	{

    	L.d("############# enter game  #############");
		Toast toast = Toast.makeText(mActivity, "Logging in, please wait for a while…",
                Toast.LENGTH_SHORT);
        toast.show();
        // nameP gets the whole "userId#token" string, and pwP gets a fixed value.
        LoginGameActivity.nameP = person_id_token;
		LoginGameActivity.pwP = "123";
		enterSecond();
	}
    
    /**
     * Puts the token in a bundle under "sid" and sends it to myHandler, so noticeServer runs from
     * the handler's queue and not inside the SDK callback.
     */
    private void noticeServer_asyn(String person_id_token){
    	
        Message msg = new Message();// 创建Message对象
        Bundle data = new Bundle();// 创建Bundle对象，以便在其中添加数据
        data.putString("sid", person_id_token);// 在Bundle对象中添加字符串

        msg.setData(data);// 使用Bundle对象组装Message       
        myHandler.sendMessage(msg);// 发送已组装的Message对象
    }
 
	private void sdkInit(){	
		// The listener reacts to auth and account switches; the other callbacks only log or do
		// nothing.
		U8SDK.getInstance().setSDKListener(new IU8SDKListener(){
			@Override
			public void onResult(final int code, final String message) {
				
				U8SDK.getInstance().runOnMainThread(new Runnable(){
					@Override
					public void run() {
						Log.d("U8SDK", "onResult:" + message);
						// Only code 1 gets its own log line; every code still logs its message
						// above.
						switch (code) {
						case 1: // 初始化成功
							L.d("U8SDK--> onResult:init success");
							break;
						default:
							break;
						}
						
						}
					});
				}
			@Override
			public void onLogout() {
			}

			@Override
			public void onAuthResult(final UToken authResult) {
				U8SDK.getInstance().runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// On success the SDK user id is copied to ThirdPay and posted with the
						// token: user 42 with token "abc" becomes "42#abc".
						if (authResult.isSuc()) {
							// 获取uuid和token成功, 进入游戏
							ThirdPay.userID=""+authResult.getUserID();
							noticeServer_asyn(authResult.getUserID() + "#" + authResult.getToken());
         					LoginGameActivity.userId = String.valueOf(authResult.getUserID()); 
						} else {
							// On failure only a toast appears, and the login layer stays visible
							// for another tap.
							Toast.makeText(LoginGameActivity.this,
									"获取Token失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

			@Override
			public void onSwitchAccount() {
				// Both switch-account overloads end the game the same way.
				CPPManager.getInstance().exitGame(true);
			}
			
			@Override
			public void onPayResult(PayResult payResult) {

			}

			@Override
			public void onLoginResult(String result) {
				L.d("U8SDK--> The sdk login result is " + result);
			}

			@Override
			public void onInitResult(InitResult result) {
				L.d("U8SDK--> onInitResult->" + result);
			}

			@Override
			public void onSwitchAccount(String result) {
				CPPManager.getInstance().exitGame(true);
			}

		});
		// getInstance is this activity, because GameActivity.onCreate set it before sdkInit runs.
		U8SDK.getInstance().init(GameActivity.getInstance());
		// The SDK's own onCreate comes after init.
		U8SDK.getInstance().onCreate();
	}
	
	private void thirdLogin() {
        // Login is always started from the SDK's main-thread runner, whichever thread called
        // thirdLogin.
        U8SDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
				L.d("#############this is third login begin #############");
				U8User.getInstance().login();
                L.d("#############this is third login end #############");
            }
        });
	}
	
    private void thirdLogout(){
		// Ends the game only once loginEnd has marked the login finished.
		if (isLogined())
			CPPManager.getInstance().exitGame(true);
    }    
    
    @Override
    protected void onDestroy() {
    	L.d("================LoginGame onDestroy====================== ");
		// The SDK is destroyed before the superclass tears down ThirdMrg and exits the
		// application.
		U8SDK.getInstance().onDestroy();
		super.onDestroy();
    }
    
    @Override
    protected void onResume() {
    	L.d("================LoginGame onResume====================== ");
    	super.onResume();
    }
    @Override
    protected void onPause() {
    	L.d("================LoginGame onPause====================== ");
		// The SDK pauses before the superclass forwards onPause to ThirdMrg.
		U8SDK.getInstance().onPause();
		super.onPause();
    }
    
    /**
     * GameActivity.onKeyDown hands the key to the manager and asks it about exit once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        return super.onKeyDown(keyCode, event);
    }  
    
    @Override
    public void onStart() {
    	L.d("================LoginGame onStart====================== ");
		U8SDK.getInstance().onStart();
		super.onStart();
    }
    
    @Override
    public void onStop() {
    	L.d("================LoginGame onStop====================== ");
		// The SDK stops before the superclass forwards onStop to ThirdMrg.
		U8SDK.getInstance().onStop();
		super.onStop();		
    }
    
    @Override
    protected void onRestart() {
    	L.d("================LoginGame onRestart====================== ");
		U8SDK.getInstance().onRestart();
		super.onRestart();				
    }    
    
    @Override
    protected void onNewIntent(Intent newIntent) {	
		L.d("================LoginGame onNewIntent====================== ");
		// The SDK sees the new intent before the superclass stores it with setIntent.
		U8SDK.getInstance().onNewIntent(newIntent);
		super.onNewIntent(newIntent);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		L.d("================LoginGame ononCreate====================== ");
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so uiInit has already built the layer and mActivity is set.
		sdkInit();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The SDK sees the result before the superclass forwards it to ThirdMrg.
		U8SDK.getInstance().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * Scales the view to 1.1 on touch down and back to 1.0 on up or cancel. Returning false lets
     * the view's own touch handling continue, so the click listener still fires.
     */
    private static void zoomState(TextView txt) {

        txt.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: // 按下时放大到1.1倍
                        ViewHelper.setScaleX(v, 1.1f);
                        ViewHelper.setScaleY(v, 1.1f);
                        break;

                    case MotionEvent.ACTION_CANCEL: // 移开时恢复为1倍
                    case MotionEvent.ACTION_UP:
                        ViewHelper.setScaleX(v, 1.0f);
                        ViewHelper.setScaleY(v, 1.0f);
                        break;
                }
                return false;
            }

        });
    }

}
