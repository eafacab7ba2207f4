package app.common;

import android.app.Activity;

import licensing.LicenseServer;

/**
 * Asks the licence server about this app with app.licenseKey; when the server refuses, the
 * activity is finished.
 */
public class LicenseChecker
{
	final MonetizedApplication app;
	final Activity activity;

	public LicenseChecker(MonetizedApplication app, Activity activity)
	{
		this.app = app;
		this.activity = activity;
	}

	public void checkLicense()
	{
		LicenseServer.check(app, app.licenseKey, new LicenseServer.Callback()
		{
			@Override
			public void allow()
			{
			}

			@Override
			public void dontAllow()
			{
				// A refusal that arrives after the activity is closing or destroyed is ignored
				// instead of finishing it again.
				if (!activity.isFinishing() && !activity.isDestroyed()) activity.finish();
			}
		});
	}
}
