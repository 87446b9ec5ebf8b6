/*
 * Sets up the billing manager with three one-time product ids and no subscriptions. Its static
 * check reports activation when any of those products is owned.
 */
package app.purchase;

import android.app.Activity;
import android.content.Context;

import app.billing.CloudBilling;

import billing.BillingManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PurchaseChecker extends BillingManager {

	public PurchaseChecker(Activity activity, BillingManager.BillingListener listener) {
		super(activity, listener);
	}

	@Override
	protected List<String> getProductIds() {
		return Arrays.asList(
				"com.talvenix.polyglotitalian.activation",
				"com.talvenix.polyglotitalian.activation.2",
				"com.talvenix.polyglotitalian.activation.3"
		);
	}

	@Override
	protected List<String> getSubscriptionIds() {
		// No subscription ids are offered.
		return Collections.emptyList();
	}

	/**
	 * Checks the cloud record for the first id only, then local purchase records for each id, and
	 * returns true on the first match.
	 */
	public static boolean isActivated(Context context) {
		if (CloudBilling.isOwnedBy("com.talvenix.polyglotitalian.activation"))
			return true;
		if (BillingManager.isPurchased(context, "com.talvenix.polyglotitalian.activation"))
			return true;
		if (BillingManager.isPurchased(context, "com.talvenix.polyglotitalian.activation.2"))
			return true;
		if (BillingManager.isPurchased(context, "com.talvenix.polyglotitalian.activation.3"))
			return true;
		return false;
	}

}
