// Stand-in for the Google Play Billing library: no store is reachable here, so no purchase ever
// completes and every product answers "not purchased". Only a test may mark a product owned.
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingClient
{
	public interface PurchaseListener
	{
		void onPurchaseResult(boolean owned);
	}

	private static final Set<String> ownedProducts = new HashSet<String>();

	private final Handler handler = new Handler(Looper.getMainLooper());

	public BillingClient(Context context)
	{
	}

	/** Connects to the store; onReady runs on the main looper. */
	public void startConnection(Runnable onReady)
	{
		// Never fails to connect, unlike the Play store connection.
		handler.post(onReady);
	}

	/** Reports on the main looper whether productId is owned. */
	public void queryPurchase(String productId, PurchaseListener listener)
	{
		report(productId, listener);
	}

	/** Starts buying productId; no store here, so the flow ends with the product's current state. */
	public void launchPurchaseFlow(Activity activity, String productId, PurchaseListener listener)
	{
		report(productId, listener);
	}

	public void endConnection()
	{
		handler.removeCallbacksAndMessages(null);
	}

	/** Only tests call this: marks productId as owned (or not) by this user. */
	public static void setOwnedForTest(String productId, boolean owned)
	{
		if (owned)
			ownedProducts.add(productId);
		else
			ownedProducts.remove(productId);
	}

	private void report(String productId, final PurchaseListener listener)
	{
		final boolean owned = ownedProducts.contains(productId);
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onPurchaseResult(owned);
			}
		});
	}
}
