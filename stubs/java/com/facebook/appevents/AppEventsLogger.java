/* Stand-in for the Facebook SDK (not used from a registry here): purchases are only recorded,
 * as "<amount> <currency code>", for tests to read. */
package com.facebook.appevents;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
	private static final List<String> purchases = Collections.synchronizedList(new ArrayList<String>());

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logPurchase(BigDecimal amount, Currency currency) {
		purchases.add(amount.toPlainString() + " " + currency.getCurrencyCode());
	}

	public static List<String> getLoggedPurchases() {
		return purchases;
	}
}
