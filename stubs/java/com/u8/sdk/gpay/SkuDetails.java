/* Stand-in for the Google Play billing helper (not on any registry): a product's store entry. The
 * stand-in has no catalogue, so the product is named by its sku and has no price. */
package com.u8.sdk.gpay;

public class SkuDetails {
	private final String sku;

	SkuDetails(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return sku;
	}

	public String getDescription() {
		return sku;
	}

	public String getCurrency_code() {
		return "";
	}

	public long getAmount_micros() {
		return 0;
	}

	public String getPrice() {
		return "";
	}
}
