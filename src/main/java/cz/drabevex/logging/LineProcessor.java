package cz.drabevex.logging;

import java.nio.ByteBuffer;

/**
 * Implementations may flip and clear the buffer, as LogFilter does.
 */
public interface LineProcessor {

	/**
	 * 
	 * @param line
	 * @return true if processing should go on
	 */
	public boolean onLogLine(ByteBuffer line);
}
