/*
 * Contract for stopping statistics collection and for writing one key's history as JSON, with the
 * kind of output chosen by the integer typeInt.
 */
package cz.drabevex.sso.services;

import cz.drabevex.sso.ex.InvalidParamException;

import java.io.IOException;
import java.io.OutputStream;

public interface StatsService {

	void stop();
	void writeJSON(String key, int typeInt, OutputStream out) throws IOException, InvalidParamException;
	
}
