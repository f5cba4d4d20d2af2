/*
 * Runs Google Play in-app billing for U8 through an IabHelper. A pay request and each successful
 * U8 auth both query the inventory. Every owned purchase is posted with its SKU details from a new
 * thread to the notify server, and purchases the server accepts are consumed on the UI thread. A
 * pay request for a product not already owned then launches the purchase flow, whose success
 * queries again. Payloads being verified are held in orderId so that the same purchase is not
 * posted twice at once.
 */
package com.u8.sdk;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.u8.sdk.gpay.IabHelper;
import com.u8.sdk.gpay.IabResult;
import com.u8.sdk.gpay.Inventory;
import com.u8.sdk.gpay.Purchase;
import com.u8.sdk.gpay.SkuDetails;
import com.u8.sdk.log.Log;
import com.u8.sdk.utils.U8HttpUtils;
import com.u8.sdk.verify.UToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePaySDK {

    /**
     * Built in initSDK, and every billing call goes through it; dispose releases it when the
     * activity is destroyed.
     */
    private IabHelper mHelper;

    /**
     * Set only when helper setup succeeds, and gates every inventory query.
     */
    private boolean isInit;

    private static GooglePaySDK googleSDK;

    private Activity context;

    /**
     * Developer payloads of purchases whose verification is under way; a synchronized list because
     * worker threads and the UI thread both change it.
     */
    private List<String> orderId = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Verification endpoint, read from the notifyServerUrl_google parameter.
     */
    private String notifyServerUrl;

    private String publicKey;

    private GooglePaySDK() {

    }

    public static GooglePaySDK getInstance() {
        if (googleSDK == null)
            googleSDK = new GooglePaySDK();
        return googleSDK;
    }


    public void initSDK(SDKParams params) {
        // Parameters come first because the helper is built with publicKey.
        parseSDKParams(params);
        initSDK(U8SDK.getInstance().getContext());
    }


    private void initSDK(final Activity context) {
        logDebug("初始化工作开始");
        this.context = context;
        mHelper = new IabHelper(context, publicKey);
        // Helper logging is on whatever the configuration.
        mHelper.enableDebugLogging(true);
        // Setup finishes asynchronously; until it reports success, isInit stays false and pay and
        // auth queries do nothing.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                logDebug(result.getMessage());
                if (result.isFailure()) {
                    logDebug("初始化失败！");
                    U8SDK.getInstance().onResult(22, "there was a problem" + result);
                } else {
                    logDebug("初始化成功！");
                    U8SDK.getInstance().onResult(1, "init success" + result);
                    isInit = true;
                }
            }
        });
        // After each successful U8 auth, a query with no pay request posts any unconsumed
        // purchases, so those left from earlier sessions are verified and consumed.
        U8SDK.getInstance().setSDKListener(new DefaultU8SDKListener(){

                @Override
                public void onAuthResult(UToken authResult) {
                        if (isSDKInit()) {
                                queryInventoryAsync(null);
                        }
                }
        });

        U8SDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {

            @Override
            public void onStart() {
                logDebug("start called");
                super.onStart();

            }

            @Override
            public void onDestroy() {
                logDebug("destroy called");
                dispose();
            }


            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

                // Pass on the activity result to the helper for handling
                if (mHelper != null) {
                    // The helper returns false for results that are not its purchase request;
                    // those go to the adapter's default handling.
                    if (!mHelper.handleActivityResult(requestCode, resultCode,
                            data)) {
                        // not handled, so handle it ourselves (here's where
                        // you'd
                        // perform any handling of activity results not related
                        // to in-app
                        // billing...
                        super.onActivityResult(requestCode, resultCode, data);
                    }

                    logDebug("onActivityResult(" + requestCode + "," + resultCode
                            + "," + data);
                    super.onActivityResult(requestCode, resultCode, data);
                }

            }

        });


    }

    private void parseSDKParams(SDKParams params) {

        this.notifyServerUrl = params.getString("notifyServerUrl_google");

        this.publicKey = params.getString("publicKey");
    }

    void logDebug(String msg) {
        // Logs on every call, with no debug switch.
        Log.d("GoogleSDK", msg);
    }

    /**
     * Buying goes through an inventory query first, which posts owned purchases and launches a
     * purchase only if the product is not already owned.
     */
    public void pay(final Activity context, final PayParams data) {
        queryInventoryAsync(data);
    }

    /**
     * Runs on a worker thread. infos and detailses are parallel, so purchase i pairs with details
     * i. Posts the channel ID, the U8 user ID and a JSON array of purchase and SKU fields, then
     * reads state from the response.
     */
    private void notifyServerPayment(final List<Purchase> infos, List<SkuDetails> detailses, final PayParams data) {
        // 验证服务端
        JSONArray objs = new JSONArray();
        try {
            for (int i = 0; i < infos.size(); i++) {
                // If any payload in the batch is already pending, the whole batch returns here and
                // nothing is sent to the server; the payloads this batch added are pending no more.
                if (orderId.contains(infos.get(i).getDeveloperPayload())) {
                    for (int j = 0; j < i; j++)
                        orderId.remove(infos.get(j).getDeveloperPayload());
                    return;
                }
                // The payload is marked pending before its JSON is built.
                orderId.add(infos.get(i).getDeveloperPayload());
                JSONObject obj = new JSONObject();

                obj.put("title", detailses.get(i).getTitle());
                obj.put("description", detailses.get(i).getDescription());
                obj.put("currency_code", detailses.get(i).getCurrency_code());
                obj.put("amount_micros", detailses.get(i).getAmount_micros());
                obj.put("price", detailses.get(i).getPrice());

                obj.put("developerPayload", infos.get(i).getDeveloperPayload());
                obj.put("orderId", infos.get(i).getOrderId());
                obj.put("packageName", infos.get(i).getPackageName());
                obj.put("productId", infos.get(i).getSku());
                obj.put("purchaseState", infos.get(i).getPurchaseState());
                obj.put("purchaseTime", infos.get(i).getPurchaseTime());
                obj.put("purchaseToken", infos.get(i).getToken());

                objs.put(obj);
            }
        } catch (Exception e) {
            // A JSON error stops the loop, and the request still goes out with the entries built
            // so far.
            e.printStackTrace();
        }

        // 提交到服务器进行验证
        Map<String, String> params = new HashMap<String, String>();
        params.put("channelID", U8SDK.getInstance().getCurrChannel() + "");
        params.put("purchaseJsonData", objs.toString());
        params.put("userID", U8SDK.getInstance().getUToken().getUserID() + "");

        // Blocking HTTP post, which is why the caller starts this method on its own thread.
        String result = U8HttpUtils.httpPost(notifyServerUrl, params);
        logDebug(result);
        logDebug("vertify response:" + result);

        // A missing or unparsable state stays 0 and counts as rejected. Either way the payloads
        // leave orderId, so a later query sends them again.
        int resultCode = 0;
        try {
            resultCode = new JSONObject(result).getInt("state");
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (Purchase p: infos) {
            orderId.remove(p.getDeveloperPayload());
        }

        // Any nonzero state counts as accepted. Example: state 1 reports the pay request (if any)
        // as a pay result, with the request serialized by Gson as its extension, and consumes
        // every posted purchase; state 0 leaves them owned for the next query.
        if (resultCode != 0) {
            if (data != null) {
                PayResult payResult = new PayResult();
                payResult.setProductID(data.getProductId());
                payResult.setProductName(data.getProductName());
                String jsonExtra = new Gson().toJson(data);
                payResult.setExtension(jsonExtra);
                U8SDK.getInstance().onPayResult(payResult);
            }
            // 消耗项目
            // notifyServerPayment runs on a worker thread, so consuming is handed back to the UI
            // thread.
            U8SDK.getInstance().getContext().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    consumeAsync(infos, data);
                }
            });


        }
    }

    /**
     * data is null for refresh queries, after auth or a completed purchase, and holds the pay
     * request otherwise. A failed query is ignored, and no result is reported.
     */
    private void queryInventoryAsync(final PayParams data) {
        if (isSDKInit()) {
            try {
                mHelper.queryInventoryAsync(true, null, null, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        // 处理购买物品信息
                        if (!result.isFailure()) {
                            final List<Purchase> purchases = inv.getAllPurchases();
                            logDebug("共有商品数" + purchases.size());
                            final List<SkuDetails> skudetailses = new ArrayList<SkuDetails>();
                            boolean isContain = false;
                            for (int i = 0; i < purchases.size(); i++) {
                                Purchase purchase = purchases.get(i);
                                // Details are stored at the purchase's index so
                                // notifyServerPayment can pair them.
                                SkuDetails details = inv.getSkuDetails(purchase.getSku());
                                logDebug(details.getSku());
                                skudetailses.add(i, details);
                                // isContain records whether the requested product is already
                                // owned; then no new purchase is launched, and the outcome comes
                                // from server verification alone.
                                if (data != null && data.getProductId().equals(purchase.getSku())) {
                                    isContain = true;
                                }
                            }
                            if (purchases.size() > 0) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyServerPayment(purchases, skudetailses, data);
                                    }

                                }).start();
                            }

                            // Example: A and B owned, request for C: A and B are posted and C's
                            // purchase flow starts. Request for A: A is posted, and no flow
                            // starts.
                            if (data != null && !isContain) {
                                startPay(data);
                            }


                        }

                    }
                });
            } catch (IabHelper.IabAsyncInProgressException e) {
                // If another helper operation is still running, the query is skipped; a pay request
                // gets a pay failure.
                e.printStackTrace();
                if (data != null)
                    U8SDK.getInstance().onResult(11, "error purchasing" + e);
            }
        }
    }

    public void startPay(final PayParams data) {
        logDebug("商品ID：" + data.getProductId() + "  价钱" + data.getPrice());
        logDebug("商品名称：" + data.getProductName() + "  回调地址" + data.getPayNotifyUrl());
        logDebug("商品des：" + data.getProductDesc() + "  附加信息" + data.getExtension());
        logDebug("商品des：" + data.getOrderID() + "  玩家名" + data.getRoleName() + "  玩家ID" + data.getRoleId());
        try {

            // The U8 order ID becomes the developer payload, the key notifyServerPayment keeps in
            // orderId.
            mHelper.launchPurchaseFlow(context, data.getProductId(), 0x800, new IabHelper.OnIabPurchaseFinishedListener() {


                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    if (result.isFailure()) {
                        logDebug("支付失败！");
                        U8SDK.getInstance().onResult(11, "error purchasing" + result);

                    } else {
                        logDebug("支付成功！");
                        // Success only means Google completed the purchase; the refresh query that
                        // follows posts it, and consuming waits for the server's answer.
                        U8SDK.getInstance().onResult(10, "success purchasing" + result);
                        // 刷新列表
                        queryInventoryAsync(null);
                    }

                }

            }, data.getOrderID());

        } catch (Exception e) {
            e.printStackTrace();
            U8SDK.getInstance().onResult(11, "error purchasing" + e);
        }

    }

    private void consumeAsync(final List<Purchase> infos, final PayParams data) {
        if (mHelper != null && infos != null) {
            try {
                // All accepted purchases are consumed in one helper call.
                mHelper.consumeAsync(infos, new IabHelper.OnConsumeMultiFinishedListener() {
                    @Override
                    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                        // 处理消耗过程
                        if (mHelper != null) {
                            // results is parallel to purchases. Only the pay request's own product
                            // triggers a follow-up, so with data null nothing more happens after
                            // consuming.
                            for (IabResult iabResult : results) {
                                if (data != null && data.getProductId().equals(purchases.get(results.indexOf(iabResult)).getSku())) {// 判断是否传入要消耗掉的物品
                                    if (iabResult.isSuccess()) {
                                        logDebug("消耗成功！");
                                        // 消耗成功，刷新列表
                                        queryInventoryAsync(data);
                                    } else {
                                        logDebug("消耗失败！");
                                    }
                                }
                            }

                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases the helper's billing connection; if an async operation is still running, the
     * exception is only printed.
     */
    private void dispose() {
        logDebug("dipose called");
        if (mHelper != null)
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
    }


    /**
     * True once helper setup has succeeded.
     */
    public boolean isSDKInit() {
        return isInit;
    }
}
