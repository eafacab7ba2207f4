package app.common.base.util;

public class StringParser
{
	/**
	 * Parses an option code such as a list preference value ("1".."7"); returns defaultValue when
	 * the text is not a number.
	 */
	public int parseOption(String value, int defaultValue)
	{
		try
		{
			// Surrounding spaces are allowed; a null value also returns defaultValue.
			return Integer.parseInt(value.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}
}
