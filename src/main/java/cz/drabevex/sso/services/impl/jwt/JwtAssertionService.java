/*
 * Holds the JWT service provider profiles built from enabled jwtsp config instances and returns
 * them by id. configure must run before getSPProfile can find anything. It builds each enabled
 * section into a profile and records invalid sections in the message collector instead of
 * stopping.
 */
package cz.drabevex.sso.services.impl.jwt;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.config.AppConfig;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class JwtAssertionService {

    /**
     * Keyed by profile id. A later section with the same id replaces the earlier one, and entries
     * are never removed, so a second configure call adds to the existing set.
     */
    private final Map<String, JwtServiceProviderProfile> spProfiles = new TreeMap<>();
    private final BasicFilePathProvider filePathProvider;

    public JwtAssertionService(BasicFilePathProvider filePathProvider) {
        this.filePathProvider = filePathProvider;
    }

    public void configure( AppConfig config, Messages msg ) {
        List<ConfigSection> spInstances = config.getInstances("jwtsp");
        for( ConfigSection cs : spInstances ) {
            try {
                if( cs.getBoolean("enabled") ) {
                    JwtServiceProviderProfile sp = new JwtServiceProviderProfile(cs, filePathProvider);
                    spProfiles.put(sp.getId(), sp);
                }
            } catch( ConfigInvalidException e ) {
                msg.addError("jwtsp", e.getMessage());
            }
        }
    }

    /**
     * Never returns null: an unknown id raises IllegalArgumentException, and a null id makes the
     * TreeMap lookup throw NullPointerException.
     */
    public JwtServiceProviderProfile getSPProfile( String spId ) {
        JwtServiceProviderProfile sp = spProfiles.get(spId);
        if( sp == null ) {
            throw new IllegalArgumentException("Invalid JWT service provider id!");
        }
        return sp;
    }
}
