package app.common;

import billing.BillingClient;
import fenvarex.microphone.recording.app.AppSettings;

/**
 * Activity with the "remove ads" in-app purchase. When the store reports the product owned, the
 * ads mode is set to 1 (ads removed), saved, and onMonetizationModeChanged runs.
 */
public class BillingActivity extends BaseActivity
{
	MonetizedApplication billingApp;
	AppSettings billingSettings;
	BillingClient billingClient;

	/**
	 * Connects to the store and then checks the purchases. promptMayShow tells whether a remove-ads
	 * offer may be shown in this run; the store stand-in has no product details to fetch for it.
	 */
	public void initBilling(MonetizedApplication app, AppSettings settings, boolean promptMayShow)
	{
		billingApp = app;
		billingSettings = settings;
		billingClient = new BillingClient(this);
		// The purchase query runs from the connection callback rather than right away, so it waits
		// for startConnection to finish.
		billingClient.startConnection(new Runnable()
		{
			@Override
			public void run()
			{
				queryPurchases();
			}
		});
	}

	public void launchPurchaseFlow()
	{
		// Does nothing before initBilling has run or after endBillingConnection.
		if (billingClient == null) return;
		billingClient.launchPurchaseFlow(this, billingApp.productId, new BillingClient.PurchaseListener()
		{
			@Override
			public void onPurchaseResult(boolean owned)
			{
				if (owned) setAdsRemoved();
			}
		});
	}

	/**
	 * Restores an earlier purchase, e.g. after a reinstall or a purchase on another device.
	 */
	public void queryPurchases()
	{
		if (billingClient == null) return;
		billingClient.queryPurchase(billingApp.productId, new BillingClient.PurchaseListener()
		{
			@Override
			public void onPurchaseResult(boolean owned)
			{
				// Skips the save and the callback when ads are already removed, so repeated
				// queries cause no refresh.
				if (owned && billingSettings.monetizerAdsMode != 1) setAdsRemoved();
			}
		});
	}

	public void endBillingConnection()
	{
		if (billingClient != null) billingClient.endConnection();
		// Cleared so that later purchase flows and queries return early.
		billingClient = null;
	}

	/**
	 * Runs after the ads mode changed; subclasses refresh their banner and menu.
	 */
	public void onMonetizationModeChanged()
	{
	}

	/**
	 * The field is set before saving and before the callback, so onMonetizationModeChanged already
	 * sees mode 1.
	 */
	void setAdsRemoved()
	{
		billingSettings.monetizerAdsMode = 1;
		billingSettings.setIntSetting("MonetizerAdsMode", 1);
		onMonetizationModeChanged();
	}
}
