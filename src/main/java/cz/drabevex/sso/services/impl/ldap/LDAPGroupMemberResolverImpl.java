/*
 * Expands group references into the set of user DNs they contain, across every enabled LDAP
 * connector. A reference containing '=' is read directly as a DN; any other is searched for by cn
 * under the connector's search base, and each matching DN is then walked recursively through its
 * member attribute. Entries whose objectClass includes person are collected as users, every other
 * entry read is treated as a group whose members are followed, and a visited set stops cycles. A
 * connection, once obtained, is returned to its connector in a finally block.
 */
package cz.drabevex.sso.services.impl.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPReferralException;
import com.novell.ldap.LDAPSearchResults;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.sso.ex.DirectoryException;
import cz.drabevex.sso.services.GroupMemberResolver;
import cz.drabevex.sso.services.LDAPConnector;
import cz.drabevex.sso.services.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPGroupMemberResolverImpl implements GroupMemberResolver {
   
   private static final Logger log = LoggerFactory.getLogger(GroupMemberResolver.class);
   
   /**
    * Connectors are tried in array order, and each enabled one adds to the same result sets.
    */
   private final LDAPConnector[] connectionProviders;
   
   
   
   public LDAPGroupMemberResolverImpl(LDAPConnector[] ldapConnectionProviders) {
      this.connectionProviders = ldapConnectionProviders;
   }
   
   
   
   
   /**
    * Users accumulate into the caller's set, which is also the return value; resolvedGroups and
    * notFound are cleared or, when null, replaced by local sets, so the caller sees no results
    * through a null argument.
    */
   @Override
   public Set<String> resolveGroupMembers(List<String> groups, Set<String> users, Set<String> resolvedGroups, Set<String> notFound, Messages res) throws ServiceException {
      if (resolvedGroups == null)
         resolvedGroups = new TreeSet<>();
      else
         resolvedGroups.clear();
      if (notFound == null)
         notFound = new TreeSet<>();
      else
         notFound.clear();
      // enabled counts connectors tried and resolved counts those that finished without an
      // LDAPException; with an empty group list neither check runs, so no exception is thrown even
      // when no connector is enabled.
      int resolved = 0, enabled = 0;
      if (!groups.isEmpty()) {
         for (LDAPConnector prov : connectionProviders) {
            if (prov.isEnabled()) {
               enabled++;
               LDAPConnection conn = null;
               try {
                  conn = prov.getConnection();
                  resolveGroupMembers(prov, conn, groups, users, resolvedGroups, notFound);
                  resolved++;
               } catch (LDAPException e) {
                  // A failing connector only records an error in res, so with two enabled
                  // connectors and one failing, the call still returns the other's users.
                  res.addError(Localized.msg("err.ymsend.ldap", prov.getID(), e.getMessage()));
               } finally {
                  if (conn != null)
                     prov.releaseConnection(conn);
               }
            }
         }
         if (enabled == 0)
            throw new ServiceException(ServiceException.LDAP_NOT_CONFIGURED);
         if (resolved == 0)
            throw new ServiceException(ServiceException.LDAP_ERROR);
      }
      // A reference can be missing on one connector but found on a later one, so anything resolved
      // anywhere is removed here by exact string match, leaving only references no connector
      // resolved.
      notFound.removeAll(users);
      notFound.removeAll(resolvedGroups);
      return users;
   }
   
   /**
    * Resolves the DN with the connector of the given id; an unknown id gives an empty set.
    */
   @Override
   public Set<String> resolveGroupMembers(String connectorId, String groupDn) throws DirectoryException {
      Set<String> users = new TreeSet<>();
      // Every connector whose id matches, ignoring case, adds to the same set.
      for (LDAPConnector prov : connectionProviders) {
         if (prov.getID().equalsIgnoreCase(connectorId)) {
            LDAPConnection conn = null;
            try {
               conn = prov.getConnection();
               // groupDn is read directly, without the cn search even if it has no '=', and a
               // throwaway notFound set is passed because the walk removes from it.
               resolveGroupMembers(conn, groupDn, users, null, new TreeSet<>());
            } catch (LDAPException e) {
               throw new DirectoryException(e);
            } finally {
               if (conn != null)
                  prov.releaseConnection(conn);
            }
         }
      }
      return users;
   }
   
   private void resolveGroupMembers(LDAPConnector prov, LDAPConnection conn, List<String> groups, Set<String> users, Set<String> resolvedGroups, Set<String> notFound) throws LDAPException {
      for (String group : groups) {
         try {
            resolveGroupMembers(prov, conn, group, users, resolvedGroups, notFound);
         } catch (LDAPException e) {
            // These three codes mean the reference does not name a readable object, so it is
            // recorded as not found and the loop goes on; any other code aborts this connector. An
            // error while reading a nested member also arrives here, so the top-level reference is
            // marked not found while users gathered before the error stay in the set.
            int res = e.getResultCode();
            if ((res == LDAPException.NO_SUCH_OBJECT) || (res == LDAPException.OPERATIONS_ERROR)
                  || (res == LDAPException.INVALID_DN_SYNTAX)) {
               notFound.add(group);
            } else {
               log.error("Error reading object :" + group);
               throw e;
            }
         }
      }
   }
   
   private void resolveGroupMembers(LDAPConnector prov, LDAPConnection conn, String group, Set<String> users, Set<String> resolvedGroups, Set<String> notFound) throws LDAPException {
      if (!isObjectDN(group)) {
         // One name may match several groups, and each of them is walked.
         List<String> groupDNs = findGroups(prov, conn, group);
         if (log.isDebugEnabled())
            log.debug("LDAP group name '" + group + "' resolved to " + groupDNs.size() + " groups");
         if (groupDNs.isEmpty())
            notFound.add(group);
         else {
            // The name is recorded as given, in addition to the DNs the walk adds later.
            if(resolvedGroups != null)
               resolvedGroups.add(group);
            notFound.remove(group);
            for (String groupDN : groupDNs)
               resolveGroupMembers(conn, groupDN, users, resolvedGroups, notFound);
         }
      } else
         resolveGroupMembers(conn, group, users, resolvedGroups, notFound);
   }
   
   /**
    * Builds a search filter matching objects of class group or groupOfNames
    * with the given cn.
    * 
    * @param groupName
    *           name of group to find
    * @return the LDAP search filter
    */
   public String makeGroupSearchFilter(String groupName) {
      // Both the attribute name and the value pass through the escaping, so characters such as *
      // or ( in a group name are matched literally instead of changing the filter.
      StringBuilder sb = new StringBuilder(200);
      sb.append("(&(|(objectClass=group)(objectClass=groupOfNames))(");
      LDAP.escapeSearchFilterValue("cn", sb);
      sb.append("=");
      LDAP.escapeSearchFilterValue(groupName, sb);
      sb.append("))");
      return sb.toString();
   }
   
   private List<String> findGroups(LDAPConnector prov, LDAPConnection conn, String groupName) throws LDAPException {
      List<String> ret = new ArrayList<>();
      // Only the DN of each entry is kept; members are read later, one entry at a time.
      LDAPSearchResults res = conn.search(prov.getSearchBase(), prov.getSearchScope(),
            makeGroupSearchFilter(groupName), null, false);
      while (res.hasMore()) {
         try {
            // A referral surfaces as an exception from next(), which is skipped so the remaining
            // results are still read.
            LDAPEntry entry = res.next();
            ret.add(entry.getDN());
         } catch (LDAPReferralException e) {
            // referrals are skipped
         }
      }
      return ret;
   }
   
   private boolean isObjectDN(String objectFDN) {
      // Any '=' counts, so "cn=Staff,dc=x" is read directly while "Staff" is searched by cn.
      return (objectFDN.indexOf('=') != -1);
   }
   
   private void resolveGroupMembers(LDAPConnection conn, String objectFDN, Set<String> users, Set<String> resolvedGroups, Set<String> notFound)
         throws LDAPException {
      // Each top-level DN gets a fresh visited set, so a user reached through two groups is read
      // twice and deduplicated by the users set.
      resolveGroupMembers(conn, objectFDN, users, resolvedGroups, notFound, new TreeSet<>());
   }
   
   private void resolveGroupMembers(LDAPConnection conn, String objectFDN, Set<String> users, Set<String> resolvedGroups, Set<String> notFound, Set<String> visited)
         throws LDAPException {
      // add returns false for a DN already seen, so if A contains B and B contains A the walk
      // stops after reading each once; comparison is by exact string.
      if (!visited.add(objectFDN))
         return;
      String[] attrsToRead = { "objectClass", "member" };
      // A missing entry makes read throw, and the exception propagates to the list-level handler.
      LDAPEntry group = conn.read(objectFDN, attrsToRead);
      LDAPAttribute objectClass = group.getAttribute("objectClass");
      if (objectClass != null) {
         if (isUser(objectClass)) {
            if (log.isDebugEnabled())
               log.debug(objectFDN + " is a user");
            users.add(objectFDN);
            notFound.remove(objectFDN);
         } else {
            // Any entry that is not a person counts as a group, even one without a member
            // attribute.
            if (resolvedGroups != null)
               resolvedGroups.add(objectFDN);
            notFound.remove(objectFDN);
            if (log.isDebugEnabled())
               log.debug(objectFDN + " - trying to get member attribute");
            LDAPAttribute member = group.getAttribute("member");
            if (member != null) {
               String[] members = member.getStringValueArray();
               for (String memberFDN : members) {
                  resolveGroupMembers(conn, memberFDN, users, resolvedGroups, notFound, visited);
               }
            } else {
               if (log.isDebugEnabled())
                  log.debug("no member attribute for: " + objectFDN);
            }
         }
      } else {
         if (log.isDebugEnabled())
            log.debug("failed to re ad objectClass for: " + objectFDN);
      }
   }
   
   private boolean isUser(LDAPAttribute objectClass) {
      String[] classNames = objectClass.getStringValueArray();
      for (String className : classNames) {
         // Matching ignores case, so "Person" also marks a user.
         if ("person".equalsIgnoreCase(className))
            return true;
      }
      return false;
   }
}
