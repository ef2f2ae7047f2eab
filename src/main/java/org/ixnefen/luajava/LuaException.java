package org.ixnefen.luajava;

/**
 * Exception thrown by LuaJava operations.
 */
public class LuaException extends Exception
{
	private static final long serialVersionUID = 1L;

	// Constructor taking a message.
	public LuaException(String message)
	{		
		super(message);
	}


	// Wraps an exception, preferring its cause when present.
	public LuaException(Exception e) 
	{
		// If e has a cause, that cause becomes this exception's cause and message, and e itself is
		// not kept.
		super(e.getCause()!=null ? e.getCause() : e);
	}
}
