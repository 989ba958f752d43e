package cz.drabevex.sso.services;

import cz.drabevex.libs.app.Messages;

import java.util.Map;

public interface YellowMessageService
{
	/**
	 * parse message from event, store it and send it to all clients. this
	 * MUST NOT throw any exception, in case of problem it should rather return
	 * false.
	 */
	boolean sendMessage(UserInfo user, Map<String, Object> msgDef, Messages errorsOut);

	/**
	 * same as sendMessage but message is sent by portal. all message
	 * attributes here must be valid, optional attributes null, etc.
	 */
	void sendClientMessage(ClientMessage msg, Messages errorsOut) throws ServiceException;

	void stop();

	void sendMessagesToHost(YellowMessageTransport t, String ipAddress);

	void sendMessagesToUser(YellowMessageTransport t, String userFDN);
}
