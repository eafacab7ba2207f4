package app.common.base.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils
{
	/**
	 * Rounds half up to the given number of decimals and keeps them as text, so 1.5 with 2
	 * decimals gives "1.50" and 150.0 with 0 decimals gives "150".
	 */
	public static String round(double value, int decimals)
	{
		// valueOf works from the double's shortest text, so 2.675 with 2 decimals gives "2.68".
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}
}
