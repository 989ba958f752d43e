/*
 * Authentication failure carrying a retry flag plus separate client and server messages. The
 * server message also becomes the exception message, and a cause can be attached.
 */
package cz.drabevex.sso.services.auth.impl;

public class AuthException extends Exception
{
	private static final long serialVersionUID = -2568591087317097466L;
	private final boolean retry;
	private final String clientMessage;
	private final String serverMessage;

	public AuthException(boolean retry, String clientMessage, String serverMessage)
	{
		super(serverMessage);
		this.retry = retry;
		this.clientMessage = clientMessage;
		this.serverMessage = serverMessage;
	}

	/**
	 * Same as above, but keeps the underlying cause for stack traces.
	 */
	public AuthException(boolean retry, String clientMessage, String serverMessage, Throwable cause)
	{
		super(serverMessage, cause);
		this.retry = retry;
		this.clientMessage = clientMessage;
		this.serverMessage = serverMessage;
	}

	public String getClientMessage()
	{
		return clientMessage;
	}

	public String getServerMessage()
	{
		return serverMessage;
	}

	public boolean shouldRetry()
	{
		return retry;
	}

}
