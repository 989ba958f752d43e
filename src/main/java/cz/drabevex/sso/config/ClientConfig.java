/*
 * Defines the client_config section template that the server sends to clients, where each entry
 * has a default, a label and a description, and the integer entries get range validators.
 * getClientConfig chooses which named instance of the client template applies to an interface
 * instance ID. It uses the client_mapping sections to do so and falls back to the "default"
 * instance.
 */
package cz.drabevex.sso.config;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.IntValueValidator;
import cz.drabevex.sso.server.ver.AppInfo;

import java.util.List;

/**
 * SSO client configuration template
 * 
 * 
 */
public class ClientConfig extends Config
{

	public final static String DEFAULT_CLIENT_OPTIONS = "";

	public ClientConfig()
	{

		ConfigSection cs = newSection("client_config");
		// The value is a string of single-letter flags as listed in the description, and no
		// validator here checks its letters.
		cs.add("clientOptions", DEFAULT_CLIENT_OPTIONS).setLabel("Client options").setDescription(" Client options are sent to " + AppInfo.getDisplayName()
				+ " client when connection is established. <br/><pre>"
				+ " c ... enable LDAP login dialog on client connect\n"
				+ " b ... enable LDAP login dialog on browser detect\n"
				+ " C ... enable UID login dialog on client connect\n"
				+ " B ... enable UID login dialog on browser detect\n"
				+ " H ... enable UID login history\n"
				+ " D ... disable Exit menu entry\n"
				+ " I ... disable Disconnect menu entry</pre>"
				+ " example: BHD");
		cs.add("broadcastPort", 9011).setLabel("Broadcast port").setDescription("Client notification broadcast UDP port number");
		cs.add("keepaliveInterval", 60).setLabel("Keepalive interval")
				.setDescription("Server connection is validated each keepaliveInterval seconds");
		cs.add("disclaimerMessage", "").setLabel("Login disclaimer").setDescription("Disclaimer message to display in client login window")
				.setEditorType("TextArea")
				.setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"Text of disclaimer message visible in client login dialog.\" }");

		cs.add("overrideClientConfig", true).setLabel("Override client config")
				.setDescription("Set to false (unchecked) to allow client configuration "
						+ "file to override configuration sent by server. When set to true (checked), client "
						+ "configuration file will not be used.");

		cs.add("advancedClientOptions", false);

		// The range 1 to 65535 is the full 16-bit UDP port range without 0.
		cs.addValidator(new IntValueValidator("broadcastPort", 1, 65535));
		cs.addValidator(new IntValueValidator("keepaliveInterval", 1, 3600));

		// The field set is tied through displayIf to advancedClientOptions, the flag added above
		// with a default of false, and its label comes from a message key.
		cs.addFieldSet("m:cfg.client_advanced.label").displayIf("advancedClientOptions", "true");

		cs.add("userIdLabel").setLabel("Custom username label").setDescription("Custom label for client login dialog username field.");

		cs.add("authRetryDelay", 1).setLabel("Auth delay (s)").setDescription("Initial authentication retry delay (seconds)");
		cs.add("authRetryIncPercent", 50).setLabel("Auth delay inc (%)")
				.setDescription("Percentual increment of authRetryDelay - increased up to maxAuthRetryDelay seconds.");
		cs.add("maxAuthRetryDelay", 10).setLabel("Max auth delay (s)").setDescription("Maximum authentication retry delay (seconds)");

		cs.add("reconnectDelay", 3).setLabel("Reconnect delay (s)").setDescription("Initial reconnect delay (seconds)");
		cs.add("reconnectIncPercent", 50).setLabel("Reconnect delay inc (%)")
				.setDescription("Percentual increment of reconnectDelay - increased up to maxReconnectDelay " + " seconds");
		// 5 * 60 gives a default cap of 300 seconds, which is five minutes.
		cs.add("maxReconnectDelay", 5 * 60).setLabel("Max reconnect delay (s)").setDescription("Maximum connection retry delay (seconds)");

		// randomDelay is in milliseconds, unlike the second-based delays above, so the default of
		// 1000 is one second.
		cs.add("randomDelay", 1000).setLabel("Random delay (ms)")
				.setDescription("Random daly (0 to randomDelay milliseconds) added to the "
						+ "delay between each reconnect or " + "authentication attempt");

		cs.add("connectTimeout", 10).setLabel("Connect timeout (s)").setDescription("TCP connect timeout (seconds)");
		cs.add("broadcastRandomDelay", 10000).setLabel("Broadcast random delay (ms)")
				.setDescription("Random delay (0 to broadcastRandomDelay milliseconds) - after receiving UDP "
						+ "reconnect request, the client waits before attempting connection to server");

		cs.add("monitorLevel", 0).setLabel("Log level").setDescription("Set to 5 to enable diagnostic log file.");
		cs.add("configVersion", 1).setHidden().setDescription("Configuration file version. DO NOT MODIFY!");

		// field validators for client options
		cs.addValidator(new IntValueValidator("authRetryDelay", 1, 60 * 60 * 24));
		// Percent increments are limited to 1 through 1000, so a zero increment is rejected.
		cs.addValidator(new IntValueValidator("authRetryIncPercent", 1, 1000));
		// As for authRetryDelay, 60 * 60 * 24 caps this at 86400 seconds, which is one day; the
		// same limit applies to both reconnect delays below.
		cs.addValidator(new IntValueValidator("maxAuthRetryDelay", 1, 60 * 60 * 24));
		cs.addValidator(new IntValueValidator("reconnectDelay", 1, 60 * 60 * 24));
		cs.addValidator(new IntValueValidator("reconnectIncPercent", 1, 1000));
		cs.addValidator(new IntValueValidator("maxReconnectDelay", 1, 60 * 60 * 24));
		cs.addValidator(new IntValueValidator("randomDelay", 1, 100000));
		// 60 * 10 bounds the TCP connect timeout at 600 seconds, which is ten minutes.
		cs.addValidator(new IntValueValidator("connectTimeout", 1, 60 * 10));
		cs.addValidator(new IntValueValidator("broadcastRandomDelay", 1, 100000));
		// monitorLevel is the only entry here with a lower bound of 0, which matches its default
		// of 0; its description names 5 as the diagnostic level.
		cs.addValidator(new IntValueValidator("monitorLevel", 0, 10));

	}

	/**
	 * Returns a client configuration for the specified interface instance
	 * 
	 * @param config
	 *          the primary configuration object
	 * @param ifID
	 *          the interface instance ID
	 * @return the client configuration section
	 */
	public static ConfigSection getClientConfig(Config config, String ifID)
	{
		// retrieve client config for this interface
		List<ConfigSection> ci = config.getInstances("client_mapping");

		// Used when no client_mapping instance names this interface, including when there are no
		// mapping instances at all.
		String configInstance = "default";
		for (ConfigSection cs : ci)
		{
			// ifID is the receiver of equals, so it must not be null whenever at least one mapping
			// instance exists.
			if (ifID.equals(cs.get("interface")))
			{
				configInstance = cs.get("config");
				// The first matching mapping wins, and later mappings for the same interface are
				// ignored.
				break;
			}
		}

		// For example, a mapping with interface "if1" and config "office" makes a call with ifID
		// "if1" return the section keyed by templateInstanceKey("client", "office"), while any
		// other ifID gets the "default" instance.
		return config.getSection(templateInstanceKey("client", configInstance));
	}

}
