/*
 * Hands a payment to a separate app. pay reads the target package, the activity class and a
 * download URL from the order's JSON extension. It serialises the whole order with Gson and starts
 * that activity with the user ID, the channel and the notify URL stored by init. If building or
 * starting the intent throws, a dialog offers to open the stored download URL instead. Without an
 * earlier init call, notifyUrl is sent as null.
 */
package com.u8.sdk;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.gson.Gson;
import com.u8.sdk.view.MaterialDialog;

import org.json.JSONObject;

public class APKPaySDK {
	
	private static APKPaySDK instance;
	
	private MaterialDialog mMaterialDialog;
	
	private String notifyServerUrl;
	
	private String apkUrl;

	private APKPaySDK(){
		
	}
	
	public static APKPaySDK getInstance(){
		if(instance == null){
			instance = new APKPaySDK();
		}
		
		return instance;
	}
	
	public void init(SDKParams params){
		//从配置中获取apk支付SDK的通知地址
		this.notifyServerUrl = params.getString("notifyServerUrl_google");
	}
	
	public void pay(PayParams params){
		
		try {
			JSONObject extObj = new JSONObject(params.getExtension());
			
			String packageName = extObj.optString("packageName");
			String payClassName = extObj.optString("payClassName");
			String payParamJson = new Gson().toJson(params);
			// Kept in a field because the dialog's confirm listener reads it later. If the
			// extension itself fails to parse, the field keeps the value from an earlier call.
			apkUrl = extObj.optString("apkUrl");
			
			Intent it = new Intent();
	        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        it.putExtra("payparams",payParamJson);
	        it.putExtra("userID", U8SDK.getInstance().getUToken().getUserID());
	        it.putExtra("channelID", U8SDK.getInstance().getCurrChannel());
	        it.putExtra("notifyUrl", this.notifyServerUrl);
	        // optString returns "" for a missing key, so a missing package or class gives a
	        // component that cannot be resolved. startActivity then throws, which leads to the
	        // download prompt.
	        ComponentName cn = new ComponentName(packageName, payClassName);
	        it.setComponent(cn);
	        U8SDK.getInstance().getContext().startActivity(it);
		
		} catch (Exception e) {
			e.printStackTrace();
			// The dialog says the payment plugin is not enabled and offers to open the store.
			// Confirm dismisses it and views apkUrl; cancel only dismisses it.
			mMaterialDialog = new MaterialDialog(U8SDK.getInstance().getContext())
			.setPositiveButton("確認", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMaterialDialog.dismiss();
					
					Uri uri = Uri.parse(apkUrl);
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					intent.setData(uri);
					U8SDK.getInstance().getContext().startActivity(intent);
				}
			})
			.setNegativeButton("取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMaterialDialog.dismiss();
				}
			});
			mMaterialDialog.setTitle("溫馨提示");
			mMaterialDialog.setMessage("檢測到您還未啟用支付插件,點擊確認前往play store下載插件。如有疑問可至官方FaceBook主頁咨詢 *_^");
			mMaterialDialog.show();
		}
		

		
	}
	



}
