package app.common.base.util;

import java.util.Calendar;
import java.util.Date;

public class TimeHelper
{
	/**
	 * Turns a time in ms into a Date for a DateFormat; without withTime only the day is kept
	 * (midnight of that day).
	 */
	public Date formatTime(long millis, boolean withTime)
	{
		if (withTime)
			return new Date(millis);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
