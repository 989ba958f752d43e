/*
 * Sets the "yellowMessage" flag in the FreeMarker model from the license server's remaining count
 * for the "yellowMessage" license.
 */
package cz.drabevex.sso.freemarker;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.libs.license.LicenseServer;

import freemarker.template.SimpleHash;

import org.restlet.Request;
import org.restlet.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link FreemarkerModelProvider} providing the yellow message flag for the freemarker templates.
 * 
 *
 */
public class YellowMessageModelProvider implements FreemarkerModelProvider {
	
	private final static Logger log = LoggerFactory.getLogger(YellowMessageModelProvider.class);
	
	private final LicenseServer licenseServer;

	/**
	 * Constructor.
	 * @param licenseServer 
	 * 
	 */
	public YellowMessageModelProvider(LicenseServer licenseServer) {
		this.licenseServer = licenseServer;
	}

	public void provide(Request request, Response response, SimpleHash model) {
		// Any nonzero remaining value turns the flag on; only exactly zero turns it off, so a
		// negative count also enables it.
		boolean enableYM = licenseServer.getLicenseRemaining("yellowMessage") != 0;
		if(log.isDebugEnabled())
			log.debug("yellowMessage = " + enableYM);
		model.put("yellowMessage", enableYM);
	}
}
