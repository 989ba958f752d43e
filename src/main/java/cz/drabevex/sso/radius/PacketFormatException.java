/*
 * Checked exception carrying a message about a malformed RADIUS packet.
 */
package cz.drabevex.sso.radius;

class PacketFormatException extends Exception {

	private static final long serialVersionUID = 505701247881538633L;

	PacketFormatException(String msg) {
		super(msg);
	}
}
