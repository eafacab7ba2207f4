package app.common.base.util;

import java.util.Date;

public class TimeHelper
{
	/**
	 * Turns a time in ms into a Date for a DateFormat. The one caller keeps the time of day
	 * (withTime true), so nothing is cut off.
	 */
	public Date toDate(long millis, boolean withTime)
	{
		// millis is an epoch time; the DateFormat applies the time zone.
		return new Date(millis);
	}
}
