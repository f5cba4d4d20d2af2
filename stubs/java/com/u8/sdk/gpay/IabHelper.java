/* Stand-in for the Google Play billing helper (not on any registry). It answers UNPAID: setup
 * succeeds, the inventory is empty and every purchase fails. Only tests may call
 * setTestPaid(true); then a purchase succeeds, the inventory holds it (with its SkuDetails) until
 * it is consumed. Owned purchases are kept for the whole process, like a Play account. Results
 * arrive on the main thread. */
package com.u8.sdk.gpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	private static boolean testPaid;
	private static final Inventory owned = new Inventory();
	private static int orderCount;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean disposed;

	/** Test switch only: true lets purchases succeed. */
	public static void setTestPaid(boolean paid) {
		testPaid = paid;
	}

	/** The stand-in checks no signatures, so the key is not used. */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
	}

	public void enableDebugLogging(boolean enable) {
	}

	private void post(Runnable r) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					r.run();
				}
			}
		});
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
	}

	public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreItemSkus,
			List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		post(() -> {
			Inventory inv = new Inventory();
			for (Purchase p : owned.getAllPurchases()) {
				inv.add(p, querySkuDetails ? owned.getSkuDetails(p.getSku()) : null);
			}
			listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
		});
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData)
			throws IabAsyncInProgressException {
		post(() -> {
			if (!testPaid) {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid."), null);
				return;
			}
			Purchase p = new Purchase(sku, "GPA.LOCAL-" + (++orderCount), context.getPackageName(),
					System.currentTimeMillis(), UUID.randomUUID().toString(), extraData);
			owned.add(p, new SkuDetails(sku));
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), p);
		});
	}

	/** Purchases finish without an activity here, so no result belongs to the helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
			throws IabAsyncInProgressException {
		final List<Purchase> list = new ArrayList<Purchase>(purchases);
		post(() -> {
			List<IabResult> results = new ArrayList<IabResult>();
			for (Purchase p : list) {
				results.add(owned.remove(p)
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + p.getSku())
						: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + p.getSku()));
			}
			listener.onConsumeMultiFinished(list, results);
		});
	}

	public void dispose() throws IabAsyncInProgressException {
		disposed = true;
	}
}
