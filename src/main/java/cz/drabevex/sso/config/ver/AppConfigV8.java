package cz.drabevex.sso.config.ver;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.DirFileProvider;
import cz.drabevex.libs.config.SectionInstances;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.sso.config.AppConfig.JwtAuthMethod;
import cz.drabevex.sso.config.AppConfig.JwtRequestMethod;
import cz.drabevex.sso.config.SAMLAttributeValue;
import cz.drabevex.sso.radius.GroupAlias;
import cz.drabevex.sso.saml.SAMLAuthenticationContext;
import cz.drabevex.sso.saml.SAMLNameFormat;
import cz.drabevex.sso.saml.SAMLNameIdFormat;
import cz.drabevex.sso.server.ver.AppInfo;
import cz.drabevex.sso.services.AliasFormat;
import cz.drabevex.sso.services.AliasMapping;
import cz.drabevex.sso.services.AttributeAlias;
import cz.drabevex.sso.services.KShieldUser;
import cz.drabevex.sso.services.LDAPServerType;
import cz.drabevex.sso.services.LogService;
import cz.drabevex.sso.services.SSONotificationFilter;
import cz.drabevex.sso.services.impl.jwt.JwtAttributeValue;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Schema of configuration version 8, kept to what AppConfig.upgradeFromV8 reads and what has to
 * pass through to version 9: keys, defaults and value types, without editor hints and
 * validators. Web interfaces are webHost instances and certificates still live in PKCS #12
 * keystore files (httpsKeystore, embeddedLDAPKeystore, apiKeystore, samlspKeystore,
 * jwtspKeystore). Static upgrades from versions 1 to 7.
 */
public class AppConfigV8 extends Config {
	private static final String WEBHOST_SECTION_KEY="webHost";
	private static final int DEFAULT_RADIUS_ACCOUNTING_PORT=1813;
	private static final int CONFIG_VERSION=8;

	public AppConfigV8(FilePathProvider filePathProvider)
	{
		ConfigSection cs;
		cs=newSectionTemplate(WEBHOST_SECTION_KEY);
			cs.add("enabled",true);
			addDescription(cs);
			cs.add("address");
			cs.add("port",443);
			cs.add("ssl",true);
			cs.add("httpsKeystore",new DirFileProvider(filePathProvider.getPath("keys"),"httpsKeystore",false));
			cs.add("httpsKeystorePassword","");
			cs.add("noHostnames",false);
			cs.add("hostnames").setMultivalue();
			cs.add("appPath","/");
			cs.add("adminEnabled",true);
			cs.add("messagingEnabled",true);
			cs.add("tokenmanEnabled",true);
			cs.add("apiEnabled",true);
			cs.add("samlEnabled",true);
			cs.add("jwtEnabled",true);
			cs.add("redirectEnabled",true);

		cs=newSection("authentication");
			cs.add("webUsername","admin");
			cs.add("webPassword");
			ConfigSection kshieldUserSubschema=new ConfigSection("kshieldUser");
			kshieldUserSubschema.add("dn");
			kshieldUserSubschema.add("adminUser",false);
			kshieldUserSubschema.add("messagingUser",false);
			kshieldUserSubschema.add("tokenmanEditPerm",false);
			kshieldUserSubschema.add("tokenmanEditTemp",false);
			cs.add("kshieldUsers",kshieldUserSubschema,KShieldUser.class).setMultivalue();
			cs.add("debugLog",false);
			cs.add("showHiddenOptions",false);
			cs.add("natExceptions").setMultivalue().setSeparator(',');
			cs.add("httpMaxTotalConnections",5000);
			cs.add("httpDefaultThreads",20);
			cs.add("statsStepCount",48);
			cs.add("statsStepSeconds",3600);
			cs.add("statsAutoSaveFreqSeconds",600);
			cs.add("connectorTestIntervalSeconds",300);
			cs.add("mock",false);
			cs.add("mockUsers",false);
			cs.add("mockAuth",false);
			cs.add("cmd",false);
			cs.add("unsecureConfigAccess",false);
			cs.add("showClusteringConfig",false);
			cs.add("configVersion",1);

		cs=newSection("logging");
			cs.add("diagnosticLogMode",LogService.DiagnosticLogMode.DEFAULT);
			cs.add("diagnosticLogDisplayLines",10000);
			cs.add("diagnosticLogClientIP").setMultivalue().setSeparator(',');

		cs=newSectionTemplate("apiAuth");
			addDescription(cs);
			cs.add("apiKey","-");
			cs.add("sendMessageAllowed",false);
			cs.add("authIPAddress").setMultivalue();
			cs.add("authConnectors").setMultivalue();

		cs=newSectionTemplate("ldap");
			cs.add("enabled",true);
			addDescription(cs);
			cs.add("ldapServerType",LDAPServerType.GENERIC);
			ConfigSection ldapServerSubschema=new ConfigSection("ldapServer");
			ldapServerSubschema.add("host");
			ldapServerSubschema.add("port",636);
			ldapServerSubschema.add("ssl",true);
			cs.add("ldapServers",ldapServerSubschema,ServerAddress.class).setMultivalue();
			cs.add("loadBalancing",false);
			cs.add("mgrUser");
			cs.add("mgrPassword");
			cs.add("ldapConnectionPoolSize",8);
			cs.add("searchBase","root");
			cs.add("searchSubtree",true);
			cs.add("include").setMultivalue().setSeparator(',');
			cs.add("exclude").setMultivalue().setSeparator(',');
			cs.add("enableManualMethod",true);
			cs.add("mmLoginAttributes").setMultivalue().setSeparator(',');
			cs.add("useKerberos",false);
			cs.add("kdcHost");
			cs.add("kdcPort",88);
			cs.add("kerberosServerPrincipal","krbtgt");
			cs.add("kerberosRealm");
			cs.add("enableEDIRMethod",true);
			cs.add("enableADMethod",true);
			cs.add("enableUIDMethod",false);
			cs.add("enableHWTokenMethod",false);
			cs.add("enableRadiusAuth",false);
			cs.add("mockAuth",false);
			cs.add("samlServiceProviders").setMultivalue();
			cs.add("enableNetworkAddressUpdate",false);
			cs.add("maxTokenAge",360);
			cs.add("minTokenValidity",180);
			cs.add("allowedTreeName");
			cs.add("customAttributes",false);
			cs.add("auxiliaryClassName","");
			cs.add("tokenAttribute","");
			cs.add("networkAddressAttribute","");
			cs.add("ntlmAuthEnabled",false);
			cs.add("allowedDomains").setMultivalue().setSeparator(',');
			cs.add("ntlmAuthDomain","");
			cs.add("ntlmAuthDCHost","");
			cs.add("ntlmAuthDCName","");
			cs.add("ntlmAuthServiceAccount","");
			cs.add("ntlmAuthServicePassword","");
			cs.add("userIdAttribute","cn");
			cs.add("guidAttribute","GUID");
			cs.add("hwTokenIDAttribute","");
			cs.add("hwTokenTempIDAttribute","");
			cs.add("hwTokenAuxiliaryClassName","");
			cs.add("optionalAPIAttributes").setMultivalue().setSeparator(',');
			ConfigSection attrAliasSubschema=new ConfigSection("attributeAlias");
			attrAliasSubschema.add("alias");
			attrAliasSubschema.add("attribute");
			attrAliasSubschema.add("aliasFormat",AliasFormat.DEFAULT);
			attrAliasSubschema.add("aliasMapping",AliasMapping.IDENTITY);
			attrAliasSubschema.add("mappingRegex","");
			cs.add("attributeAliases",attrAliasSubschema,AttributeAlias.class).setMultivalue();

		cs=newSectionTemplate("if");
			addDescription(cs);
			cs.add("serverAddress","0.0.0.0");
			cs.add("serverPort",9011);
			cs.add("overrideClientConfig",false);
			cs.add("clientAddress","0.0.0.0");
			cs.add("clientPort",9011);
			cs.add("ldap",new SectionInstances(this,"ldap",false));

		cs=newSection("ifoptions");
			cs.add("connectionTimeout",180);
			cs.add("pingAllClients",false);

		cs=newSection("broadcast");
			cs.add("broadcastTargets").setMultivalue().setSeparator(',');
			cs.add("broadcastPort",9011);
			cs.add("broadcastRepeatCount",3);
			cs.add("broadcastRepeatDelayMS",50);

		// No SSL switch yet: a set embeddedLDAPKeystore means LDAPS is on.
		cs=newSection("ldapsrv");
			cs.add("enableEmbeddedLDAP",false);
			cs.add("embeddedLDAPHost","127.0.0.1");
			cs.add("embeddedLDAPPort",389);
			cs.add("embeddedLDAPHostSSL","127.0.0.1");
			cs.add("embeddedLDAPPortSSL",636);
			cs.add("embeddedLDAPKeystore",new DirFileProvider(filePathProvider.getPath("keys"),"embeddedLDAPKeystore",false));
			cs.add("embeddedLDAPKeystorePassword","");
			cs.add("embeddedLDAPAdmin","uid=admin,ou=system");
			cs.add("embeddedLDAPPassword","default");
			cs.add("embeddedLDAPManager","cn=kshieldmgr,ou=users");
			cs.add("embeddedLDAPManagerPassword","default");

		cs=newSection("api");
			cs.add("apiKeystore",new DirFileProvider(filePathProvider.getPath("keys"),"apiKeystore",false));
			cs.add("apiKeystorePassword","");
			cs.add("apiCertValidity",60);
			cs.add("apiCertNotBeforeSkew",15);
			cs.add("stationKeyRegex");

		cs=newSection("samlidp");
			cs.setNestedResourceKeys(true);
			cs.add("entityId",AppInfo.getDisplayName());
			cs.add("baseURL","");

		cs=newSectionTemplate("samlsp");
			addDescription(cs);
			cs.add("providerName","");
			cs.add("nameIdFormat",SAMLNameIdFormat.UNSPECIFIED);
			cs.add("nameIdAttribute","");
			ConfigSection attrValueSubschema=new ConfigSection("attributeValue");
			attrValueSubschema.add("name");
			attrValueSubschema.add("nameFormat",SAMLNameFormat.UNSPECIFIED);
			attrValueSubschema.add("ldapAttribute");
			attrValueSubschema.add("type","xs:string");
			cs.add("attributeValues",attrValueSubschema,SAMLAttributeValue.class).setMultivalue();
			cs.add("maxAssertionTime",600);
			cs.add("authnContext",SAMLAuthenticationContext.UNSPECIFIED);
			cs.add("signAssertion",true);
			cs.add("samlspKeystore",new DirFileProvider(filePathProvider.getPath("keys"),"samlspKeystore","saml",false));
			cs.add("samlspKeystorePassword","");
			cs.add("samlspACSURL","");
			cs.add("samlspEnableCustomTemplates",true);
			cs.add("samlspEnableLogin",true);
			cs.add("samlspUsernameLabel");
			cs.add("samlspPasswordLabel");
			cs.add("samlspLoginDisclaimer",
					"<h3>Disclaimer</h3>You have no "+AppInfo.getDisplayName()+" client or you are not authenticated to the "+AppInfo.getDisplayName()
					+" at the moment. You can authenticate manually here now, this authentication will be valid for SAML integration only. The second option is to use the "
					+AppInfo.getDisplayName()+" client, authenticate and try to connect to the service again.");
			cs.add("samlspDisclaimerStyle","border: 0px solid grey; background-color: white; box-shadow: 1px 1px 3px #BBB inset; padding: 1em;");
			cs.add("samlspLoginRedirectURI","saml/authfailed");

		cs=newSectionTemplate("jwtsp");
			cs.add("enabled",true);
			addDescription(cs);
			cs.add("issuer","");
			cs.add("audience","");
			cs.add("subjectAttribute","");
			ConfigSection jwtAttrValueSubschema=new ConfigSection("attributeValue");
			jwtAttrValueSubschema.add("name");
			jwtAttrValueSubschema.add("constant",false);
			jwtAttrValueSubschema.add("ldapAttribute");
			jwtAttrValueSubschema.add("value");
			cs.add("attributeValues",jwtAttrValueSubschema,JwtAttributeValue.class).setMultivalue();
			cs.add("maxAssertionTime",600);
			cs.add("jwtspKeystore",new DirFileProvider(filePathProvider.getPath("keys"),"jwtspKeystore",false));
			cs.add("jwtspKeystorePassword","");
			cs.add("authTarget","");
			cs.add("authMethod",JwtAuthMethod.GET);
			cs.add("tokenName","jwt");
			cs.add("unauthTarget","");
			cs.add("enableLoginNtfy",false);
			cs.add("enableLogoutNtfy",false);
			cs.add("enableStartNtfy",false);
			cs.add("loginTarget","");
			cs.add("loginMethod",JwtRequestMethod.GET);
			cs.add("loginTokenName","jwt");
			cs.add("logoutTarget","");
			cs.add("logoutMethod",JwtRequestMethod.GET);
			cs.add("logoutTokenName","jwt");
			cs.add("startTarget","");
			cs.add("startMethod",JwtRequestMethod.GET);
			cs.add("startTokenName","jwt");
			cs.add("maxRequests",4);
			cs.add("connectTimeout",10);
			cs.add("connectionTimeout",10);
			cs.add("retryDelay",15);

		cs=newSectionTemplate("radius");
			cs.add("radiusAccEnabled",false);
			addDescription(cs);
			cs.add("radiusAccHost","");
			cs.add("radiusAccPort",DEFAULT_RADIUS_ACCOUNTING_PORT);
			cs.add("radiusAccSharedSecret","changeit");
			cs.add("radiusNameIdAttribute","");
			cs.add("radiusAccRetryCount",3);
			cs.add("radiusAccKeepalive",true);
			ConfigSection groupAliasSubschema=new ConfigSection("radiusGroups");
			groupAliasSubschema.add("radiusAccGroupName");
			groupAliasSubschema.add("radiusAccGroupAlias");
			cs.add("radiusAccGroups",groupAliasSubschema,GroupAlias.class).setMultivalue();

		cs=newSectionTemplate("radiussrv");
			cs.add("radiusSrvEnabled",true);
			addDescription(cs);
			cs.add("radiusSrvHost","");
			cs.add("radiusSrvPort",DEFAULT_RADIUS_ACCOUNTING_PORT);
			cs.add("radiusSrvSharedSecret","changeit");
			cs.add("radiusSrvConnector",new SectionInstances(this,"ldap",false));

		cs=newSectionTemplate("httpclient");
			cs.add("enabled",false);
			addDescription(cs);
			cs.add("url");
			cs.add("notificationFilter",SSONotificationFilter.LOGIN);
			cs.add("maxRequests",4);
			cs.add("connectTimeout",10);
			cs.add("connectionTimeout",10);
			cs.add("retryDelay",15);

		cs=newSectionTemplate("client");
			addDescription(cs);
			cs.add("clientOptions","");
			cs.add("broadcastPort",9011);
			cs.add("keepaliveInterval",60);
			cs.add("disclaimerMessage","");
			cs.add("overrideClientConfig",true);
			cs.add("hwTokenEnabled",false);
			cs.add("hwTokenLibrary","dev_pcprox");
			cs.add("hwTokenLibParams","");
			cs.add("passwordTimeout",60);
			cs.add("inactivityTimeout",0);
			cs.add("userSwitching",false);
			cs.add("basicTokenPresentHold",0);
			cs.add("lockingEnabled",false);
			cs.add("startLocked",false);
			cs.add("lockImage","lock.jpg");
			cs.add("advancedOptions",false);
			cs.add("userIdLabel");
			cs.add("authRetryDelay",1);
			cs.add("authRetryIncPercent",50);
			cs.add("maxAuthRetryDelay",10);
			cs.add("reconnectDelay",3);
			cs.add("reconnectIncPercent",50);
			cs.add("maxReconnectDelay",300);
			cs.add("randomDelay",1000);
			cs.add("connectTimeout",10);
			cs.add("broadcastRandomDelay",10000);
			cs.add("monitorLevel",0);
			cs.add("configVersion",1);

		cs=newSectionTemplate("client_mapping");
			addDescription(cs);
			cs.add("interface",new SectionInstances(this,"if",false));
			cs.add("config",new SectionInstances(this,"client",true));

		cs=newSection("clustering");
			cs.add("enableClustering",false);
			cs.add("clusterNodeAddress","127.0.0.1");
			cs.add("clusterNodePort",5900);
			cs.add("clusterSharedSecret","notsecret");
			cs.add("clusterSymmetricEncryptionAlgorithm","PBEWithSHAAND128BITAES-CBC-BC");
			cs.add("clusterNodes").setMultivalue().setSeparator(',');
	}

	private void addDescription(ConfigSection cs) {
		cs.add("displayName","");
		cs.add("description","");
	}

	/**
	 * Older versions are first brought to V6 by AppConfigV6 and then go through upgradeFromV6.
	 */
	public static Properties upgradeFromV1(Properties v1props, FilePathProvider filePathProvider) throws ConfigValueException {
		Properties v6props=AppConfigV6.upgradeFromV1(v1props,filePathProvider);
		return upgradeFromV6(v6props,filePathProvider);
	}

	public static Properties upgradeFromV2(Properties v2props, FilePathProvider filePathProvider) throws ConfigValueException {
		Properties v6props=AppConfigV6.upgradeFromV2(v2props,filePathProvider);
		return upgradeFromV6(v6props,filePathProvider);
	}

	public static Properties upgradeFromV3(Properties v3props, FilePathProvider filePathProvider) throws ConfigValueException {
		Properties v6props=AppConfigV6.upgradeFromV3(v3props,filePathProvider);
		return upgradeFromV6(v6props,filePathProvider);
	}

	public static Properties upgradeFromV4(Properties v4props, FilePathProvider filePathProvider) throws ConfigValueException {
		Properties v6props=AppConfigV6.upgradeFromV4(v4props,filePathProvider);
		return upgradeFromV6(v6props,filePathProvider);
	}

	/**
	 * Reads the V6 file through the V6 schema and loads it into the V8 schema. The web keys of the
	 * general section become webHost instances: "http" on webPort unless webHTTPMode is DISABLED
	 * (API leaves only the API feature on), and "https" on httpsPort with httpsKeystore when a
	 * keystore is set. upgradeFromV7 then stamps the version.
	 */
	public static Properties upgradeFromV6(Properties v6props, FilePathProvider filePathProvider) throws ConfigValueException {
		AppConfigV8 config=new AppConfigV8(filePathProvider);
		config.init();

		AppConfigV6 v6cfg=new AppConfigV6(filePathProvider);
		v6cfg.init();
		v6cfg.load(v6props);

		// The general section is gone from this schema, so its keys are not carried over.
		config.load(v6cfg.getOriginalConfigProperties());

		if (StringUtils.isNotBlank(v6cfg.get("httpsKeystore"))) {
			Map<String,Object> vals=webHostValues(v6cfg,v6cfg.get("httpsPort"),true);
			vals.put("httpsKeystore",v6cfg.get("httpsKeystore"));
			vals.put("httpsKeystorePassword",v6cfg.get("httpsKeystorePassword"));
			config.newSectionFromTemplate(WEBHOST_SECTION_KEY,"https").set(new ConfigValues(config,vals),new Messages());
		}
		String httpMode=v6cfg.get("webHTTPMode");
		if (!AppConfigV6.WebHTTPMode.DISABLED.name().equalsIgnoreCase(httpMode)) {
			Map<String,Object> vals=webHostValues(v6cfg,v6cfg.get("webPort"),false);
			if (AppConfigV6.WebHTTPMode.API.name().equalsIgnoreCase(httpMode)) {
				for (String feature:new String[]{"adminEnabled","messagingEnabled","tokenmanEnabled","samlEnabled","jwtEnabled","redirectEnabled"}) {
					vals.put(feature,"false");
				}
			}
			config.newSectionFromTemplate(WEBHOST_SECTION_KEY,"http").set(new ConfigValues(config,vals),new Messages());
		}

		upgradeFromV7(config);
		return config.makeProperties();
	}

	private static Map<String,Object> webHostValues(AppConfigV6 v6cfg, String port, boolean ssl) {
		Map<String,Object> vals=new TreeMap<String,Object>();
		vals.put("address",v6cfg.get("webAddress"));
		vals.put("port",port);
		vals.put("ssl",Boolean.toString(ssl));
		vals.put("appPath",v6cfg.get("appPath"));
		return vals;
	}

	/**
	 * Upgrades a version 7 configuration loaded into this schema in place.
	 */
	public static void upgradeFromV7(AppConfigV8 config) throws ConfigValueException {
		config.set("configVersion",Integer.toString(CONFIG_VERSION));
	}
}
