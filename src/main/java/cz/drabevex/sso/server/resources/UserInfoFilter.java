/*
 * Configures a JacksonRepresentation's ObjectMapper so that serialization keeps only the user-info
 * properties a caller may see. Both overloads register two property filters under the ids
 * userInfoFilter and clientInfoFilter. Jackson applies these to classes annotated with @JsonFilter
 * of those ids, and each overload returns the same representation it was given. The single-user
 * overload picks the filters from the API level and the user's authentication state; the
 * collection overload always drops just the attributes property.
 */
package cz.drabevex.sso.server.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.UserUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.restlet.ext.jackson.JacksonRepresentation;

public final class UserInfoFilter {
    
    private UserInfoFilter() {
        // static class - avoid instance
    }
    
    public static JacksonRepresentation<UserInfo> apply(JacksonRepresentation<UserInfo> jr, UserInfo result, APILevel level) {
        
        SimpleBeanPropertyFilter uf;
        SimpleBeanPropertyFilter cf;
        
        // ALL lets every property of both filters through and, below, also keeps null values in
        // the output.
        if (level == APILevel.ALL) {
            uf = SimpleBeanPropertyFilter.serializeAllExcept();
            cf = SimpleBeanPropertyFilter.serializeAllExcept();
        } else {
            if (UserUtils.isAuthenticated(result)) {
                Set<String> excludes = new HashSet<>();
                
                // Hardware token fields are hidden when the feature is off for this user.
                if (!result.isHwTokenEnabled()) {
                    excludes.add("hwTokenPresent");
                    excludes.add("userSwitching");
                }
                
                // Any level other than EXTENDED or ALL hides session details and reduces client
                // info to the station key.
                if (level != APILevel.EXTENDED) {
                    excludes.add("client");
                    excludes.add("authenticatedAt");
                    excludes.add("sessionId");
                    
                    // cf will pass only the station key
                    cf = SimpleBeanPropertyFilter.filterOutAllExcept("stationKey");
                } else {
                    cf = SimpleBeanPropertyFilter.serializeAllExcept();
                }
                uf = SimpleBeanPropertyFilter.serializeAllExcept(excludes);
            } else {
                // user is not authenticated, we should return only basic info here
                uf = SimpleBeanPropertyFilter.filterOutAllExcept("ipAddress", "fdn");
                
                cf = SimpleBeanPropertyFilter.filterOutAllExcept();
            }
        }
        
        // The mapper belongs to this representation, so the filters take effect when it is
        // written.
        ObjectMapper objectMapper = jr.getObjectMapper();
        objectMapper.setFilters(new SimpleFilterProvider()
                  .addFilter("userInfoFilter", uf)
                  .addFilter("clientInfoFilter", cf)
        );
        
        if (level != APILevel.ALL) {
            // Below ALL, null properties are omitted, so a null sessionId disappears instead of
            // being written as null.
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        }

        return jr;
    }
    
    public static JacksonRepresentation<Collection<UserInfo>> apply(JacksonRepresentation<Collection<UserInfo>> jr) {
        Set<String> excludes = new HashSet<>();
        // Lists drop only the attributes property, at every level; all client properties and every
        // non-null user property stay.
        excludes.add("attributes");
        SimpleBeanPropertyFilter uf = SimpleBeanPropertyFilter.serializeAllExcept(excludes);
        SimpleBeanPropertyFilter cf = SimpleBeanPropertyFilter.serializeAllExcept();
        
        ObjectMapper objectMapper = jr.getObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.setFilters(new SimpleFilterProvider()
                  .addFilter("userInfoFilter", uf)
                  .addFilter("clientInfoFilter", cf)
        );

        return jr;
    }
}
