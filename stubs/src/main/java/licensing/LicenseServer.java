// Stand-in for the Play licensing server (License Verification Library): there is no server here,
// so every check is refused.
package licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseServer
{
	public interface Callback
	{
		void allow();

		void dontAllow();
	}

	/** Checks the licence of the calling app with its public key; the answer comes on the main looper. */
	public static void check(Context context, String publicKey, final Callback callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.dontAllow();
			}
		});
	}
}
