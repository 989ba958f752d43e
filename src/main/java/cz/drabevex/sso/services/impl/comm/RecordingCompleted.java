/*
 * Timer task that signals completion to the VOIP handler by calling operationComplete with a null
 * future, ignoring any exception.
 */
package cz.drabevex.sso.services.impl.comm;

import java.util.TimerTask;

public class RecordingCompleted extends TimerTask {
	
	private final VOIPConnectionHandler handler;

	public RecordingCompleted(VOIPConnectionHandler voipConnectionHandler) {
		this.handler = voipConnectionHandler;
	}

	@Override
	public void run() {
		try {
			handler.operationComplete(null);
		} catch (Exception e) {
		}
		
	}

}
