/* Stand-in for the Google Play billing helper (not on any registry): owned purchases and their
 * details. */
package com.u8.sdk.gpay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final List<Purchase> purchases = new ArrayList<Purchase>();
	private final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();

	void add(Purchase p, SkuDetails d) {
		purchases.add(p);
		if (d != null) {
			details.put(p.getSku(), d);
		}
	}

	boolean remove(Purchase p) {
		return purchases.remove(p);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}

	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}
}
