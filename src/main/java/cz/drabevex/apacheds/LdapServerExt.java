/*
 * Installs an in-memory KeyStore on an ApacheDS LdapServer: setKeystore writes it into the
 * parent's keyStore field, builds a KeyManagerFactory from it with the configured certificate
 * password, and stores that factory in the parent's keyManagerFactory field.
 */
package cz.drabevex.apacheds;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManagerFactory;

import org.apache.directory.api.util.Strings;
import org.apache.directory.server.ldap.LdapServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LdapServer that takes a KeyStore object directly instead of loading it from
 * the keystore file, setting the parent's private fields through reflection.
 */
public class LdapServerExt extends LdapServer {
	
	private static final Logger log = LoggerFactory.getLogger(LdapServerExt.class);
	
	
	/**
	 * The certificate password must be set before this call, since it is read here; both fields
	 * are looked up on the direct superclass of the runtime class, so an instance of a further
	 * subclass gets NoSuchFieldException.
	 */
	public void setKeystore(KeyStore keystore) throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
		try {
			Field keyStore = getClass().getSuperclass().getDeclaredField("keyStore");
			keyStore.setAccessible(true);
			keyStore.set(this, keystore);

		    // Get default keyManager algorithm
	        String algorithm = Security.getProperty( "ssl.KeyManagerFactory.algorithm" );
	        
	        // A value in the java.security property takes priority; otherwise the JDK's default
	        // key manager algorithm is used.
	        if ( algorithm == null )
	        {
	            algorithm = KeyManagerFactory.getDefaultAlgorithm();
	        }
			
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(algorithm);
			// An empty certificate password is passed to init as null.
			if ( Strings.isEmpty( getCertificatePassword() ) )
	        {
				keyManagerFactory.init( keystore, null );
	        }
	        else
	        {
				keyManagerFactory.init( keystore, getCertificatePassword()
	                .toCharArray() );
	        }
	
			Field kmf = getClass().getSuperclass().getDeclaredField("keyManagerFactory");
			kmf.setAccessible(true);
			kmf.set(this, keyManagerFactory);			
		} catch (SecurityException e) {
			log.error("error setting keystore", e);
		} catch (NoSuchFieldException e) {
			log.error("error setting keystore", e);
		} catch (IllegalArgumentException e) {
			log.error("error setting keystore", e);
		} catch (IllegalAccessException e) {
			log.error("error setting keystore", e);
		}
	}
	
	/**
	 * Does nothing; the key store is set through setKeystore instead.
	 */
	public void loadKeyStore() throws Exception {		
	}
}
