/*
 * Apache HttpClient trust strategy that returns false for every chain. Each certificate is
 * therefore left to the default trust manager's checks.
 */
package cz.drabevex.sso.services;

import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

public class TrustAllCertificatesStrategy implements TrustStrategy
{

	@Override
	public boolean isTrusted(X509Certificate[] chain, String authType) {
		return false;
	}

}
