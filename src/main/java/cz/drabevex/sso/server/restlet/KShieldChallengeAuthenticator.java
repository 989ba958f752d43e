/*
 * Decides for each request whether the standard Restlet challenge is skipped. Paths under a fixed
 * set of public prefixes pass straight through. Other requests resolve the client's direct address
 * to a user through SSOService. An authenticated, non-manual user whose FDN is in the allow set
 * (filled from RoleService admins at construction and extended by allow) is attached to the
 * request and passes. Every other request falls through to ChallengeAuthenticator.beforeHandle.
 */
package cz.drabevex.sso.server.restlet;

import cz.drabevex.sso.services.RoleService;
import cz.drabevex.sso.services.SSOService;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.UserUtils;

import java.util.Set;
import java.util.TreeSet;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeScheme;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User interceptor verifying privileged access to restricted resources
 * according to request origin.
 *
 */
class KShieldChallengeAuthenticator extends ChallengeAuthenticator
{
    private static final Logger log = LoggerFactory.getLogger(KShieldChallengeAuthenticator.class);

    private final SSOService sso;

    private final Set<String> allowed = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    private static final String userByIpResBase = "userByIP/";

    KShieldChallengeAuthenticator(Context context, ChallengeScheme challengeScheme, String realm, SSOService sso, RoleService roleService)
    {
        super(context, challengeScheme, realm);

        this.sso = sso;

        // Admin names are added as given, without trimming. The case-insensitive comparator makes
        // letter case irrelevant when matching, but surrounding spaces still count.
        allowed.addAll(roleService.getAdminUsers());
    }

    @Override
    protected int beforeHandle(Request request, Response response)
    {
        String path = request.getResourceRef().getRemainingPart().toString();

        // check exclusions, mainly filter out userByIp handler
        if(isPublic(path))
        {
            if(log.isTraceEnabled())
            {
                log.trace("skip auth");
            }

            return CONTINUE;
        }

        // getAddress is the socket peer, not the upstream address, so a proxied request is looked
        // up under the proxy's IP.
        String clientIP = request.getClientInfo().getAddress();
        UserInfo user = sso.getUserInfoByIP(clientIP, null, false);

        // check restricted access
        if(UserUtils.isAuthenticated(user) && !user.isManual())
        {
            String userID = user.getFDN().toLowerCase();
            if(allowed.contains(userID))
            {
                String userDN = user.getFDN();
                if(userDN != null)
                {
                    request.getClientInfo().setUser(new User(userDN));
                }

                if(log.isTraceEnabled())
                {
                    log.trace("skip auth");
                }

                return CONTINUE;
            }
        }

        // This is the only path that applies the configured scheme and realm, so only these
        // requests can be challenged.
        return super.beforeHandle(request, response);
    }

    private boolean isPublic(String path)
    {
        // Matching is by prefix. "json/x" passes but "json" alone does not, and "status" has no
        // slash, so both "status" and "statusfoo" pass. Only the two favicon paths need an exact
        // match.
        return path.startsWith(userByIpResBase) || path.startsWith("json/") || path.startsWith("api/") || path.startsWith("redirect/") || path.startsWith("apiauth/") || path.startsWith("user/") || path.startsWith("dynamicgroups/") || path.startsWith("tokenman/") || path.startsWith("xml/") || path.startsWith("saml/") || path.startsWith("jwt/") || path.startsWith("oidc/") || path.startsWith("static/css/") || path.startsWith("static/images/") || path.startsWith("static/js/") || path.startsWith("static/fonts/") || path.startsWith("status") || path.equals("static/favicon.ico") || path.equals("favicon.ico");
    }

    void allow(String dn)
    {
        add(allowed, dn);
    }

    private void add(Set<String> set, String dn)
    {
        if(dn != null)
        {
            // Null, empty and whitespace-only names are ignored; an entry like " Admin " is stored
            // as "admin".
            String trimmed = dn.toLowerCase().trim();
            if(!trimmed.isEmpty())
            {
                set.add(trimmed);
            }
        }
    }
}
