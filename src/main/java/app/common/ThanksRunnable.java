/*
 * Shows the same long toast three times in a row, reaching app through the RateFiveStarsListener
 * that posted it.
 */
package app.common;

class ThanksRunnable implements Runnable
{
	ThanksRunnable(RateFiveStarsListener rateFiveStarsListener)
	{
		this.rateFiveStarsListener = rateFiveStarsListener;
	}

	final RateFiveStarsListener rateFiveStarsListener;

	@Override
	public void run()
	{
		rateFiveStarsListener.app.showLongToast(Strings.give_us_5_stars_here_in_play_store);
		rateFiveStarsListener.app.showLongToast(Strings.give_us_5_stars_here_in_play_store);
		rateFiveStarsListener.app.showLongToast(Strings.give_us_5_stars_here_in_play_store);
	}
}
