/*
 * A checked exception that carries only a message, handed to Exception's constructor.
 */
package app.error;

public class AppException extends Exception
{
	public AppException(String message)
	{
		super(message);
	}
}
