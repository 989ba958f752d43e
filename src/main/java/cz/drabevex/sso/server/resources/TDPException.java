/*
 * Checked exception offering the four standard Exception constructors, each passing its arguments
 * straight to the superclass.
 */
package cz.drabevex.sso.server.resources;

public class TDPException extends Exception {

	private static final long serialVersionUID = 1L;

	public TDPException() {
		super();
	}

	public TDPException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public TDPException(String arg0) {
		super(arg0);
	}

	public TDPException(Throwable arg0) {
		super(arg0);
	}

}
