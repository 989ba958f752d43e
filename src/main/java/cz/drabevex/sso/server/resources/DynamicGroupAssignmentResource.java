/*
 * Reads and changes which dynamic group is assigned to one directory group, named by the rdn path
 * attribute. onFormRequested builds a form with a single dynamicGroup field and fills it with the
 * current assignment, and onFormReceived stores the submitted choice through DynamicGroupService.
 * The form flow, locator, messages, request user and jsonResult come from AbstractFormResource.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.SectionGroupInstances;
import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.DynamicGroup;
import cz.drabevex.sso.services.DynamicGroupService;
import cz.drabevex.sso.services.KShieldUser;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.LDAPService;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicGroupAssignmentResource extends AbstractFormResource {
	private final static Logger log = LoggerFactory.getLogger(DynamicGroupAssignmentResource.class); 
	private static final String DYNAMICGROUP_FORM = "dynamicgroups.form";

	private final LDAPService ldapService = locator.getLDAPService();
	private final Config config = locator.getConfig();
	private final DynamicGroupService dgs = KeyShieldServiceLocator.getInstance().getDynamicGroupService(); 

	@Override
	protected Representation onFormReceived(Config form) throws AppException {
		final String rdn = getRequestRdn();
		final KShieldUser user = getRequestUser();
		
		// Only users flagged for dynamic groups change anything; for others the form is accepted
		// and the same JSON result is returned with no change.
		if (user.isDynamicGroupsUser()) {
			final ConnectorDn cdn = ldapService.parseConnectorDn(rdn);
			final String dynamicGroup = form.get("dynamicGroup");
			// isBlank treats null, empty and whitespace-only values alike, so an empty choice
			// clears the assignment instead of storing an empty id.
			if (StringUtils.isBlank(dynamicGroup)) {
				dgs.set(cdn, Optional.empty());
				log.info(RequestUtils.getUserInfo(getRequest()) + ": cleared dynamic group assignment for group '"+ dgs.groupName(cdn) +"' (" + cdn.toString() + ")");
			} else {
				dgs.set(cdn, Optional.of(dynamicGroup));
				log.info(RequestUtils.getUserInfo(getRequest()) + ": assigned dynamic group '"+ dynamicGroup +"' to group '"+ dgs.groupName(cdn) +"' (" + cdn.toString() + ")");
			}
		}
		
		return jsonResult();
	}

	@Override
	protected Config onFormRequested(Map<String, Object> data) throws InvalidParamException, ConfigValueFormatException, ConfigValueException {
		final Config formDef = new Config("dynamicgroups.");
		final ConfigSection cs = formDef.newSection(DYNAMICGROUP_FORM);
		final String rdn = getRequestRdn();
		
		// The field's value is a SectionGroupInstances built from the shared config and the name
		// dynamicgroups; init then runs before any value is set.
		cs.add("dynamicGroup", new SectionGroupInstances(config, "dynamicgroups", false));
		formDef.init();

		final ConnectorDn cdn = ldapService.parseConnectorDn(rdn);
		final Optional<DynamicGroup> dynamicGroup = dgs.forUserGroup(cdn);
		// With no current assignment the field is left unset; with one, its id is set through a
		// ConfigValues map and problems go to the inherited messages.
		if (dynamicGroup.isPresent()) {
			final Map<String, Object> values = new TreeMap<>();
			values.put("dynamicGroup", dynamicGroup.get().getId());
			
			cs.set(new ConfigValues(formDef, cs, values), messages);
		}
		
		return formDef;
	}
	
	private String getRequestRdn() {
		// The rdn path attribute is URL-decoded so escaped characters reach parseConnectorDn as
		// plain text.
		return Reference.decode((String) getRequest().getAttributes().get("rdn"));
	}

}
