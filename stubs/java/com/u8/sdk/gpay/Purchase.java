/* Stand-in for the Google Play billing helper (not on any registry): one purchase. */
package com.u8.sdk.gpay;

public class Purchase {
	private final String sku;
	private final String orderId;
	private final String packageName;
	private final long purchaseTime;
	private final String token;
	private final String developerPayload;

	Purchase(String sku, String orderId, String packageName, long purchaseTime, String token,
			String developerPayload) {
		this.sku = sku;
		this.orderId = orderId;
		this.packageName = packageName;
		this.purchaseTime = purchaseTime;
		this.token = token;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPackageName() {
		return packageName;
	}

	/** 0: purchased (the only state the stand-in makes). */
	public int getPurchaseState() {
		return 0;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
