/*
 * Builds a RADIUS section by hand whose radiusAccGroups multivalue holds three group entries as
 * JSON objects. It gives a user three memberOf values and checks that the StartRequest made by
 * RadiusPacketFactory carries the username and only the first two groups.
 */
package cz.drabevex.sso.radius;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.UserInfo;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RadiusPacketFactoryTest {

	@Test
	void startCarriesConfiguredGroupsAsAliasesUpToTheLimit() throws Exception {
		// the radiusAccGroups part of AppConfig's RADIUS section
		ConfigSection groups = new ConfigSection("radiusGroups");
		groups.add("radiusAccGroupName").setRequired();
		groups.add("radiusAccGroupAlias");
		ConfigSection cs = new ConfigSection("radius");
		cs.add("radiusNameIdAttribute", "");
		cs.add("radiusAccGroups", groups, GroupAlias.class).setMultivalue();
		// All three configured groups match the user, so this limit of 2 is what shortens the
		// list.
		cs.add("radiusSendGroupLimit", 2);
		cs.set("radiusAccGroups", Multivalue.make(List.of(
				"{\"radiusAccGroupName\":\"cn=Admins,ou=groups\",\"radiusAccGroupAlias\":\"admins\"}",
				"{\"radiusAccGroupName\":\"cn=staff,ou=groups\"}",
				"{\"radiusAccGroupName\":\"cn=sales,ou=groups\",\"radiusAccGroupAlias\":\"sales\"}"), ','));

		UserInfo user = new UserInfo("127.0.0.1");
		user.setDn(new ConnectorDn("ldap", "cn=jdoe", "cn=jdoe,ou=users"));
		user.setScreenName("jdoe");
		user.setSessionId("s1");
		user.setAttributes(Map.of("x-memberof", new Object[] { "cn=sales,ou=groups", "cn=staff,ou=groups", "cn=admins,ou=groups" }));

		StartRequest start = (StartRequest) new RadiusPacketFactory("acc", cs).createRequest(1, user).get();

		assertEquals("jdoe", start.getUsername());
		// Trace: the user matches all three entries (cn=Admins matches cn=admins despite the
		// case), and the result follows the configured order, not the attribute's order. An entry
		// without an alias is sent as its DN, and the limit of 2 drops the third entry, sales.
		assertEquals(List.of("admins", "cn=staff,ou=groups"), start.getUserGroups());
	}
}
