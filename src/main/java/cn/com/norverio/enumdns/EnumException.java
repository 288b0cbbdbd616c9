/*
 * Checked exception thrown by ENUM cache, record and service methods; each constructor only
 * forwards its message and cause to Exception.
 */
package cn.com.norverio.enumdns;

public class EnumException extends Exception 
{

	private static final long serialVersionUID = 1L;

	public EnumException() 
	{
		super();
	}

	public EnumException(String message) 
	{
		super(message);
	}

	public EnumException(Throwable cause) 
	{
		super(cause);
	}

	public EnumException(String message, Throwable cause) 
	{
		super(message, cause);
	}
	
}
