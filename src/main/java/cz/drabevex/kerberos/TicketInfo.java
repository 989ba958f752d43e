package cz.drabevex.kerberos;

/**
 * Simple class for passing the received GSS ticket and authenticator.
 * 
 */
public class TicketInfo {

	private final byte[] ticket;
	private final byte[] authenticator;
	
	/**
	 * Arrays are stored as given, not copied, and getters return the same arrays, so changes are
	 * shared.
	 */
	public TicketInfo(final byte[] ticket, final byte[] authenticator) {
		this.ticket = ticket;
		this.authenticator = authenticator;
	}

	public byte[] getTicket() {
		return this.ticket;
	}
	
	public byte[] getAuthenticator() {
		return this.authenticator;
	}
}
