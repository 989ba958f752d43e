package cz.drabevex.sso.services;

public interface YellowMessageTransport
{
	/**
	 * methods can(should) throw only unchecked exceptions, after logging them
	 */
	void sendMessage(YellowMessageInfo msg);
}
