/*
 * Shares links through Facebook's share dialog and logs pay results as Facebook purchase events.
 * initSDK registers an activity-result hook that forwards results to the callback manager, plus an
 * SDK listener that logs each pay result. It then reports status 1, or 2 on failure, through
 * U8SDK.onResult. share checks four fields, builds the link content and shows the dialog with a
 * fresh callback manager. The callbacks report 23 on success and 24 on error or cancel.
 */
package com.u8.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * FaceBook分享SDK管理类
 *
 */
public class FBShareSDK {
	
	private static FBShareSDK instance;
	
	/**
	 * Null until the first share and replaced by each share, so activity results go only to the
	 * latest dialog's manager.
	 */
	private CallbackManager callbackManager;

	private FBShareSDK(){
		
	}
	
	public static FBShareSDK getInstance(){
		if(instance == null){
			instance = new FBShareSDK();
		}
		return instance;
	}
	
	public void initSDK(SDKParams params){
		try {			
			/**
			 * 接收回调
			 */
			U8SDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
				@Override
				public void onActivityResult(int requestCode, int resultCode, Intent data) {
					super.onActivityResult(requestCode, resultCode, data);
					if(null!=callbackManager){
						callbackManager.onActivityResult(requestCode, resultCode, data);
					}
				}
			});
			
			U8SDK.getInstance().setSDKListener(new DefaultU8SDKListener(){
				
				

				@Override
				public void onPayResult(PayResult payResult) {
					PayParams payParams = null;
					
					try {
						// If Gson fails, payParams stays null and no purchase is logged. The
						// currency code must be a valid ISO 4217 code, or Currency.getInstance
						// throws.
						payParams = new Gson().fromJson(payResult.getExtension(), PayParams.class);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if(payParams != null){
						//统计付费
						AppEventsLogger logger = AppEventsLogger.newLogger(U8SDK.getInstance().getContext());
						logger.logPurchase(BigDecimal.valueOf(payParams.getPrice()), Currency.getInstance(payParams.getCurrencyCode()));
					}
				}
				
			});
			
			U8SDK.getInstance().onResult(1, "plugin share of share sdk init successfully");
		} catch (Exception e) {
			U8SDK.getInstance().onResult(2, "plugin share of share sdk init failed");
		}
	}
	
	public void share(final Activity context, ShareParams params){
		// A null params object ends the call with result code 21.
		if(params == null){
			U8SDK.getInstance().onResult(21, "The method share params is null of plugin share.");
			return;
		}
		// Any of title, title URL, content or image URL being null or empty ends the call with
		// code 22.
		if(SDKTools.isNullOrEmpty(params.getTitle())
				|| SDKTools.isNullOrEmpty(params.getTitleUrl())
				|| SDKTools.isNullOrEmpty(params.getContent())
				|| SDKTools.isNullOrEmpty(params.getImgUrl())){
			U8SDK.getInstance().onResult(22, "The method share params is not complete of plugin share.");
			return;
		}
		
		ShareLinkContent content = new ShareLinkContent.Builder()
			.setContentUrl(Uri.parse(params.getTitleUrl()))
			.setContentTitle(params.getTitle())
			.setImageUrl(Uri.parse(params.getImgUrl()))
			.setContentDescription(params.getContent())
			.build();
		
		ShareDialog dialog = new ShareDialog(context);
		// Created here so the dialog callback and the activity-result hook from initSDK use the
		// same manager.
		callbackManager = CallbackManager.Factory.create();
		dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

			@Override
			public void onSuccess(Sharer.Result result) {
				U8SDK.getInstance().onResult(23, "plugin share:share successfully.");
			}

			@Override
			public void onError(FacebookException error) {
				U8SDK.getInstance().onResult(24, "plugin share:share failed." + error.getMessage());
			}

			@Override
			public void onCancel() {
				U8SDK.getInstance().onResult(24, "plugin share:share failed. user canceled.");
			}
		});
		
		// AUTOMATIC lets the Facebook library choose how the dialog is shown.
		dialog.show(content, ShareDialog.Mode.AUTOMATIC);
	}


}
