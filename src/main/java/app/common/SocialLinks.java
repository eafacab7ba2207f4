/*
 * Opens social profiles, preferring the installed app and falling back to the web page, and offers
 * them in a chooser dialog. Facebook and Twitter probe the PackageManager for the app's package
 * and pick either an app URI or a web URL before a single startActivity. Instagram instead targets
 * the app package directly and retries with the web URL if that launch throws. Every method
 * catches and prints its exceptions, so failures never reach the caller.
 */
package app.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

public class SocialLinks
{
	public static void openFacebook(Activity activity)
	{
		try
		{
			Intent intent;
			try
			{
				PackageManager packageManager = activity.getPackageManager();
				// getPackageInfo throws NameNotFoundException when the package is absent, which
				// sends control to the web-URL branch.
				packageManager.getPackageInfo("com.facebook.katana", 0);
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000001"));
			}
			catch (Exception ex)
			{
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage/"));
			}

			// Launching can still fail if nothing handles the chosen URI; the outer catch absorbs
			// that.
			activity.startActivity(intent);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void showFollowDialog(MonetizedApplication app, Activity activity, boolean englishAlways)
	{
		try
		{
			AlertDialog.Builder social = new AlertDialog.Builder(activity);
			// englishAlways picks the English title resource instead of the localized one.
			social.setTitle(app.getStringRes(englishAlways ? Strings.follow_us_en : Strings.follow_us));
			// The item order here fixes the indices 0, 1 and 2 that the switch below maps to
			// Facebook, Instagram and Twitter.
			social.setItems(new String[]{app.getStringRes(Strings.facebook), app.getStringRes(Strings.instagram), app.getStringRes(Strings.twitter)}, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case 0:
							SocialLinks.openFacebook(activity);
							break;
						case 1:
							SocialLinks.openInstagram(activity);
							break;
						case 2:
							SocialLinks.openTwitter(activity);
							break;
					}
				}
			});
			social.create().show();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void openInstagram(Activity activity)
	{
		try
		{
			Uri uri = Uri.parse("http://instagram.com/_u/exampleuser");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// Restricting the intent to the Instagram package makes startActivity throw
			// ActivityNotFoundException when the app is missing, which triggers the web fallback.
			intent.setPackage("com.instagram.android");
			try
			{
				activity.startActivity(intent);
			}
			catch (Exception ex)
			{
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/exampleuser/")));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void openTwitter(Activity activity)
	{
		try
		{
			Intent intent;
			try
			{
				PackageManager packageManager = activity.getPackageManager();
				// Same probe as for Facebook: a missing package throws and selects the web URL.
				packageManager.getPackageInfo("com.twitter.android", 0);
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=exampleuser"));
			}
			catch (Exception ex)
			{
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/exampleuser"));
			}

			activity.startActivity(intent);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
