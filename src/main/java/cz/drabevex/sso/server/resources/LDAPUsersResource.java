/*
 * Answers LDAP browse, read and search requests as a JSON map. getLDAPResults takes op, query,
 * filter and simple from the query string and the connector and dn from the route, works out which
 * directory connector is meant, and dispatches to the LDAPService: read fills obj with one entry's
 * attributes, search fills users either from one connector or from every enabled connector, and
 * listing returns either the connector list or the children of a dn. Result lists are copied and
 * sorted by object type, then name.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.apacheds.LDAPObject;
import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.LDAPQueryResults;
import cz.drabevex.sso.services.LDAPService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.Form;
import org.restlet.data.Reference;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPUsersResource extends ServerResource {
    private static final Logger log = LoggerFactory.getLogger(LDAPUsersResource.class);
    
    /**
     * Groups objects by type first and orders by name within a type, both by natural ordering.
     */
    private static final Comparator<LDAPObject> cmp = new Comparator<LDAPObject>() {

        @Override
        public int compare(LDAPObject o1, LDAPObject o2) {
            int ret = o1.getObjectType().compareTo(o2.getObjectType());
            if (ret == 0) {
                return o1.getName().compareTo(o2.getName());
            }
            return ret;
        }
        
    };

    
    @Get
    @Options
    public Representation getLDAPResults() throws InvalidParamException {
        TreeMap<String, Object> result = new TreeMap<String, Object>();

        Messages messages = new Messages();
        LDAPService ldapService = KeyShieldServiceLocator.getInstance().getLDAPService();
        // The map always carries msg; the other keys depend on the chosen branch.
        result.put("msg", messages.getMessages());

        Form queryParams = getReference().getQueryAsForm();
        String op = queryParams.getFirstValue("op", "list");
        
        String query = queryParams.getFirstValue("query", "");
        String filter = queryParams.getFirstValue("filter", "");
        // Only the text true, in any case, turns simple on; it is passed through to the search and
        // selects between the tokenman and ds summary messages.
        boolean simple = Boolean.parseBoolean(queryParams.getFirstValue("simple", "false"));
        
        String connectorId = (String) getRequest().getAttributes().get("connector");
        String dn = (String) getRequest().getAttributes().get("dn");
       
        if (dn == null) {
            // directory listing
            dn = "";
        } else {
            dn = Reference.decode(dn);
        }

        // multiConnector is true only when the route carries no connector attribute at all; an
        // empty attribute still counts as a single-connector request.
        boolean multiConnector = connectorId == null;
        // Without a connector in the route, the connector may be encoded in the dn itself.
        // LdapName numbers RDNs from the right, so for ou=people,connector=ad1 the top RDN is
        // connector=ad1, connectorId becomes ad1 and getSuffix(1) leaves ou=people as the dn.
        if (StringUtils.isBlank(connectorId)) {
            connectorId = "";
            LdapName ldn = ldapService.toLdapName(dn);
            if (ldn.size() > 0) {
                Rdn top = ldn.getRdn(0);
                if ("connector".equalsIgnoreCase(top.getType())) {
                    connectorId = top.getValue().toString();
                    dn = ldn.getSuffix(1).toString();
                }
            }
        }
    
        

        // read and search are explicit ops; any other value, including the default list, lists
        // connectors when no connector is known and the dn's children otherwise, with filter=users
        // (any case) passed as true.
        if ("read".equals(op)) {
            setResult(result, ldapService.readAttributes(connectorId, dn, null, messages));

        } else if ("search".equals(op)) {
            // ?op=search&query=<text>
            //all connectors query
            if (multiConnector) {
                // A search without a connector attribute goes to all enabled connectors, even when
                // a connector was found in the dn.
                searchAll(ldapService, query, result, messages, simple);
                //one connector query
            } else {
                setResult(result, ldapService.search(connectorId, dn, query, messages, simple));
            }

        } else if (connectorId == null || connectorId.isEmpty()) {
            setResult(result, ldapService.listConnectors());
            // list top context from a connector
        } else  {
            setResult(result, ldapService.list(connectorId, dn, "users".equalsIgnoreCase(filter), multiConnector, messages));
        }

        return new JacksonRepresentation(result);
    }

    /**
     * Queries each enabled connector from the directory root, keeping a separate ConnectorResult
     * with type, name, query, messages and hit count under the connector id in connectors. The
     * entry is stored before the search, so a connector that fails still appears with its error.
     * An InvalidParamException stops only that connector; the hits of all others are merged into
     * users and sorted.
     */
    private void searchAll(LDAPService ldapService, String query, TreeMap<String, Object> result, Messages messages, boolean simple) {
        List<LDAPObject> all = new ArrayList<>(100);
        
        TreeMap<String, ConnectorResult> connectorResults = new TreeMap<>();
        result.put("connectors", connectorResults);
        
        for (DirectoryConnector connector : ldapService.getEnabledConnectors()) {
            Messages connectorMsg = new Messages();
            ConnectorResult connectorResult = new ConnectorResult();
            connectorResult.setType(connector.getTypeName());
            connectorResult.setName(connector.getName());

            connectorResults.put(connector.getID(), connectorResult);

            try {
                LDAPQueryResults queryResults = ldapService.search(connector.getID(), "", query, connectorMsg, simple);
                List<LDAPObject> users = queryResults.getResults();
                all.addAll(users);
                
                connectorResult.setQuery(queryResults.getQueryString());
                connectorResult.setMessages(connectorMsg.getMessages());
                connectorResult.setUsers(users.size());
            } catch (InvalidParamException e) {
                addError(connectorMsg, e);
                connectorResult.setMessages(connectorMsg.getMessages());
            }
        }                
        

        addSearchSummary(messages, connectorResults, simple);
        Collections.sort(all, cmp);
        result.put("users", all);
    }

    //summary from single connector messages into global messages 
    private void addSearchSummary(Messages messages, TreeMap<String, ConnectorResult> connectorResults, boolean simple) {
        // Counts hits and ERROR and WARNING messages over all connectors. Example: two connectors
        // with 3 and 2 hits and one warning give the warn message with found 5 and warnings 1; any
        // error selects the error message, which also reports warnings.
        int found = 0, errors = 0, warnings = 0;

        for (Map.Entry<String, ConnectorResult> entry : connectorResults.entrySet()) {
            ConnectorResult res = entry.getValue();
            if (res.getUsers() > 0) {
                found += res.getUsers();
            }
            List<Message> resMsg = res.getMessages();
            for (Message msg : resMsg) {
                if (msg.getSeverity() == Message.Severity.ERROR) {
                    errors++;
                } else if (msg.getSeverity() == Message.Severity.WARNING) {
                    warnings++;
                }
            }
        }

        if (simple) {
            if (errors == 0 && warnings == 0) {
                messages.addSuccess(Localized.msg("m:tokenman.ldaplookup.success", found));
            } else if (errors == 0 && warnings > 0) {
                messages.addWarning(Localized.msg("m:tokenman.ldaplookup.warn", found, warnings));
            } else {
                messages.addError(Localized.msg("m:tokenman.ldaplookup.error", found, errors, warnings));
            }
        } else {
            if (errors == 0 && warnings == 0) {
                messages.addSuccess(Localized.msg("m:ds.ldaplookup.success", found));
            } else if (errors == 0 && warnings > 0) {
                messages.addWarning(Localized.msg("m:ds.ldaplookup.warn", found, warnings));
            } else {
                messages.addError(Localized.msg("m:ds.ldaplookup.error", found, errors, warnings));
            }
        }   
    }    

    private void addError(Messages messages, Exception e) {
        messages.addError(e.getLocalizedMessage());
    }

    /**
     * Copies the results before sorting, so the list held by LDAPQueryResults is not reordered.
     */
    private void setResult(TreeMap<String, Object> result, LDAPQueryResults results) {
        //copy and sort
        List<LDAPObject> all = new ArrayList<>(results.size());
        all.addAll(results.getResults());
        Collections.sort(all, cmp);
        result.put("users", all);
    }
    
    /**
     * Attribute maps from read go under obj rather than users.
     */
    private void setResult(TreeMap<String, Object> result, Map<String, Object> attributes) {
        result.put("obj", attributes);
    }
}
