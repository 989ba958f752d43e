package cz.drabevex.sso.server.restlet;

import cz.drabevex.sso.ex.AccessDeniedException;
import cz.drabevex.sso.services.SSOService;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.UserUtils;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.routing.Filter;
import org.restlet.security.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates user instances for every request and pushes it onto
 * Request#getClientInfo()#getUser() and request attributes under key
 * {@link cz.drabevex.sso.server.restlet.KShieldAuthFilter#KSHIELD_USER_ATTRIBUTE}. It uses
 * SSOService#getUserInfoByIP for resolving the user from
 * Request#getClientInfo()#getUpstreamAddress(). It exposes the information about
 * authentication through
 * {@link cz.drabevex.sso.server.restlet.KShieldAuthFilter#KSHIELD_USER_ATTRIBUTE} request
 * attribute.
 *
 * Uses caching of resolved users and
 * {@link cz.drabevex.sso.services.UserUtils#isAuthenticated(UserInfo)} for more detail on
 * authentication. Access denial is handled in similar way as
 * authentication. {@link cz.drabevex.sso.ex.AccessDeniedException} is thrown when access should
 * be denied.
 *
 * Filter also allows only trusted proxies passed to
 * {@link cz.drabevex.sso.server.restlet.KShieldAuthFilter#setTrustedProxies(Set)}. Once the
 * list is not set (list is empty), it allows only direct connections. Once list
 * is set, it allows only requests directly from trusted proxies or through
 * trusted proxies. On proxied requests, original remote IP is obtained from
 * Request#getClientInfo()#getUpstreamAddress() and is used for resolving the user.
 *
 * KShieldAuthFilter also allows only administrators specified by
 * {@link KShieldAuthFilter#allow(List)}
 *
 */
public class KShieldAuthFilter extends Filter
{

    /**
     * Name of attribute storing {@link cz.drabevex.sso.services.UserInfo} instance.
     */
    public static final String KSHIELD_USER_ATTRIBUTE = "x-kshield-user";

    private static final Logger log = LoggerFactory.getLogger(KShieldAuthFilter.class);

    private static final long CACHE_TIMEOUT = 1000;

    private static final long UNAUTH_CACHE_TIMEOUT = 1000;

    private final Set<String> trustedProxies = new TreeSet<String>();

    private final SSOService sso;

    private final Set<String> allowed = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    private final ConcurrentMap<String, AuthInfo> authCache = new ConcurrentHashMap<String, AuthInfo>();

    public KShieldAuthFilter(SSOService sso)
    {
        this.sso = sso;
    }

    public KShieldAuthFilter allow(List<String> fdns)
    {
        if(fdns != null)
        {
            for(String fdn : fdns)
            {
                allow(fdn.toLowerCase());
            }
        }

        return this;
    }

    public KShieldAuthFilter allow(String fdn)
    {
        if(fdn != null)
        {
            String trimmedFdn = fdn.trim();
            if(!trimmedFdn.isEmpty())
            {
                allowed.add(trimmedFdn);
            }
        }

        return this;
    }

    @Override
    protected int beforeHandle(Request request, Response response)
    {
        List<String> intermediary = request.getClientInfo().getForwardedAddresses();
        String clientAddress = request.getClientInfo().getUpstreamAddress();
        String reqAddress = request.getClientInfo().getAddress();

        // trusted proxy
        if(trustedProxy(reqAddress, intermediary))
        {
            AuthInfo cachedAuth = authCache.get(clientAddress);
            if(cachedAuth != null)
            {
                if(!expired(cachedAuth))
                {
                    UserInfo userInfo = cachedAuth.getUser();
                    if(userInfo == null)
                    {
                        throw new AccessDeniedException();
                    }

                    request.getAttributes().put(KSHIELD_USER_ATTRIBUTE, userInfo);
                    request.getClientInfo().setUser(new User(userInfo.getFDN()));

                    cachedAuth.touch();
                }
                else
                {
                    authCache.remove(clientAddress, cachedAuth);
                    cachedAuth = null;
                }
            }

            if(cachedAuth == null)
            {
                if(log.isDebugEnabled())
                {
                    log.debug("user is not authenticated -> try KeyShield SSO");
                }
                UserInfo userInfo = sso.getUserInfoByIP(clientAddress, null, false);

                // grant/deny access
                if(isAccessDenied(userInfo))
                {
                    authCache.put(clientAddress, new AuthInfo(null, null));
                    throw new AccessDeniedException();
                }

                // passed auth phase, attach auth info
                request.getAttributes().put(KSHIELD_USER_ATTRIBUTE, userInfo);
                request.getClientInfo().setUser(new User(userInfo.getFDN()));
                authCache.put(clientAddress, new AuthInfo(userInfo, null));
            }
        }
        else
        {
            throw new AccessDeniedException();
        }

        return super.beforeHandle(request, response);
    }

    private boolean expired(AuthInfo cachedAuth)
    {
        long now = System.currentTimeMillis();
        if(cachedAuth.getUser() != null)
        {
            return cachedAuth.getLastAccess() < now - CACHE_TIMEOUT;
        }
        else
        {
            return cachedAuth.getLastAccess() < now - UNAUTH_CACHE_TIMEOUT;
        }
    }

    private boolean isAccessDenied(UserInfo user)
    {
        return !UserUtils.isAuthenticated(user) || user.isManual() || !allowed.contains(user.getFDN().toLowerCase());
    }

    private boolean trustedProxy(String reqAddress, List<String> intermediary)
    {
        boolean ret = false;
        // direct request
        if(intermediary.isEmpty())
        {
            if(log.isDebugEnabled())
            {
                log.debug("KeyShield SSO: direct request");
            }
            // normal user
            ret = true;
        }
        // check proxy
        else if(trustedProxies.contains(reqAddress))
        {
            ret = checkIntermediaryProxies(reqAddress, intermediary);
        }
        else
        {
            if(log.isDebugEnabled())
            {
                log.debug("KeyShield SSO: proxy '" + reqAddress + "' is not trusted");
            }
        }

        return ret;
    }

    public boolean checkIntermediaryProxies(String reqAddress, List<String> intermediary)
    {
        boolean ret;
        ret = true;

        if(log.isDebugEnabled())
        {
            log.debug("KeyShield SSO: forwarded through trusted proxy '" + reqAddress + "'");
        }

        // the first entry is the client address and is not checked

        for(String proxy : intermediary.subList(1, intermediary.size()))
        {
            ret &= trustedProxies.contains(proxy);

            if(ret)
            {
                if(log.isDebugEnabled())
                {
                    log.debug("KeyShield SSO: forwarded through trusted proxy '" + proxy + "'");
                }
            }
            else
            {
                if(log.isDebugEnabled())
                {
                    log.debug("proxy '" + proxy + "' is not trusted");
                }

                break;
            }
        }
        return ret;
    }

    public void setTrustedProxies(Set<String> trustedProxies)
    {
        this.trustedProxies.clear();
        if(trustedProxies != null)
        {
            this.trustedProxies.addAll(trustedProxies);
        }
    }
}
