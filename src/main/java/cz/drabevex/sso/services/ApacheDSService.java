/*
 * Runs an embedded ApacheDS LDAP server from a working directory. start first brings up the
 * DirectoryService through tryToStartDirectorySevice, which may need up to three attempts on a
 * fresh directory: one finds the schema partition empty, one fills it, and one runs normally. Only
 * then does it open an LdapServerExt with a plain TCP transport and an optional SSL one. Instance
 * state links the steps: initConfigPartition sets isConfigPartitionFirstExtraction, and
 * updateMandatoryOpAttributes fills mandatoryEntryAtopMap for the partition rewrite that reads it.
 * The static startApacheDS and stopApacheDS wrap construction and startup with configuration
 * values and alert reporting, and resetApacheDS deletes the working subdirectories.
 */
package cz.drabevex.sso.services;

import cz.drabevex.apacheds.LdapServerExt;
import cz.drabevex.apacheds.RestartAfterSchemaInit;
import cz.drabevex.apacheds.SchemaLdifToPartitionExtractor;
import cz.drabevex.apacheds.SchemaNotInitializedException;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.CertificateWithPrivateKey;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.server.ApacheDSSetup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sf.ehcache.Cache;
import net.sf.ehcache.config.CacheConfiguration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.directory.api.ldap.model.constants.AuthenticationLevel;
import org.apache.directory.api.ldap.model.csn.CsnFactory;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.DefaultAttribute;
import org.apache.directory.api.ldap.model.entry.DefaultModification;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Modification;
import org.apache.directory.api.ldap.model.entry.ModificationOperation;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.exception.LdapNoSuchObjectException;
import org.apache.directory.api.ldap.model.filter.PresenceNode;
import org.apache.directory.api.ldap.model.message.AliasDerefMode;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.ldap.model.schema.AttributeType;
import org.apache.directory.api.ldap.model.schema.AttributeTypeOptions;
import org.apache.directory.api.ldap.model.schema.SchemaManager;
import org.apache.directory.api.ldap.model.schema.syntaxCheckers.CsnSyntaxChecker;
import org.apache.directory.api.ldap.model.schema.syntaxCheckers.GeneralizedTimeSyntaxChecker;
import org.apache.directory.api.ldap.model.schema.syntaxCheckers.UuidSyntaxChecker;
import org.apache.directory.api.ldap.schemamanager.impl.DefaultSchemaManager;
import org.apache.directory.api.util.DateUtils;
import org.apache.directory.server.config.ConfigPartitionReader;
import org.apache.directory.server.config.LdifConfigExtractor;
import org.apache.directory.server.config.beans.ConfigBean;
import org.apache.directory.server.config.beans.DirectoryServiceBean;
import org.apache.directory.server.config.builder.ServiceBuilder;
import org.apache.directory.server.core.api.CacheService;
import org.apache.directory.server.core.api.CoreSession;
import org.apache.directory.server.core.api.DirectoryService;
import org.apache.directory.server.core.api.InstanceLayout;
import org.apache.directory.server.core.api.LdapPrincipal;
import org.apache.directory.server.core.api.authn.ppolicy.PasswordPolicyException;
import org.apache.directory.server.core.api.filtering.EntryFilteringCursor;
import org.apache.directory.server.core.api.interceptor.BaseInterceptor;
import org.apache.directory.server.core.api.interceptor.context.AddOperationContext;
import org.apache.directory.server.core.api.interceptor.context.BindOperationContext;
import org.apache.directory.server.core.api.interceptor.context.ModifyOperationContext;
import org.apache.directory.server.core.api.partition.Partition;
import org.apache.directory.server.core.api.schema.SchemaPartition;
import org.apache.directory.server.core.authn.AuthenticationInterceptor;
import org.apache.directory.server.core.authn.Authenticator;
import org.apache.directory.server.core.partition.impl.btree.jdbm.JdbmPartition;
import org.apache.directory.server.core.partition.ldif.SingleFileLdifPartition;
import org.apache.directory.server.protocol.shared.transport.TcpTransport;
import org.apache.directory.server.protocol.shared.transport.Transport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embedded ApacheDS LDAP service.
 */
@SuppressWarnings("Duplicates")
public class ApacheDSService {
	private static final Logger log = LoggerFactory.getLogger(ApacheDSService.class);
	/**
	 * Passed to LdapServerExt.setMaxSizeLimit as the cap on entries a search may return.
	 */
	private static final int DEFAULT_SIZE_LIMIT = 100000;

	private final String basePath;
	private final int tcpPort;
	private DirectoryService directoryService;
	private final String tcpHost;
	private final String sslHost;
	private final int sslPort;
	private final boolean ssl;
	private final String sslCertificate;

	/**
	 * Set only by initConfigPartition when config.ldif had to be extracted, and never reset, so it
	 * stays true through the schema restart attempts of the same instance.
	 */
	private boolean isConfigPartitionFirstExtraction = false;
	private static final boolean isSchemaPartitionFirstExtraction = false;
	/**
	 * Keyed by each attribute type's primary name as returned by getName; the partition rewrite
	 * fetches entries by the keys entryUUID, entryCSN, creatorsName and createTimestamp.
	 */
	private final Map<String,AttributeTypeOptions> mandatoryEntryAtopMap = new HashMap<String,AttributeTypeOptions>();

	/**
	 * The three checkers decide whether an existing operational value is kept or replaced during
	 * the config partition rewrite.
	 */
	private final UuidSyntaxChecker uuidChecker = new UuidSyntaxChecker();
	private final CsnSyntaxChecker csnChecker = new CsnSyntaxChecker();
	private final GeneralizedTimeSyntaxChecker timeChecker = new GeneralizedTimeSyntaxChecker();
	private LdapServerExt ldapServer;
	private final CertificateService certificateService;


	/**
	 * Only stores the settings; nothing is opened until start is called.
	 */
	public ApacheDSService(String ldapPath, String tcpHost, int tcpPort, boolean ssl,
		CertificateService certificateService, String sslHost, int sslPort, String sslCertificate)
	{
		this.basePath = ldapPath;
		this.tcpHost = tcpHost;
		this.tcpPort = tcpPort;

		this.ssl = ssl;
		this.certificateService = certificateService;
		this.sslHost = sslHost;
		this.sslPort = sslPort;
		this.sslCertificate = sslCertificate;
	}


	public void start() throws Exception {
		StopWatch stopwatch = new StopWatch();
		stopwatch.start();

		// If this throws, directoryService is never assigned, so the exception leaves start
		// without any cleanup call.
		this.directoryService = tryToStartDirectorySevice();

		// A failure while opening the LDAP server stops whatever already runs, including the
		// directory service, before the exception is rethrown.
		try {
			this.ldapServer = this.startLDAPServer();
			stopwatch.stop();
			log.info("Embedded LDAP server started in : " + stopwatch.getTime() + " ms");
		} catch (Exception e) {
			stopwatch.stop();
			this.stop();
			throw e;
		}
	}


	private LdapServerExt startLDAPServer() throws KeyStoreException, IOException, NoSuchAlgorithmException,
		CertificateException, FileNotFoundException, Exception
	{
		LdapServerExt server = new LdapServerExt();
		// DEFAULT_SIZE_LIMIT here is 100000 entries.
		server.setMaxSizeLimit(DEFAULT_SIZE_LIMIT);

		server.setDirectoryService(this.directoryService);
		// The plain transport is always present; configureSSL may add a second one.
		server.setTransports(new Transport[]{ new TcpTransport(tcpHost, tcpPort) });
		log.info("Embedded LDAP server TCP will listen on " + tcpHost + ":" + tcpPort);
		configureSSL(server);
		// Assigned before server.start, so if starting throws, stop (called from start) still
		// finds and stops this server.
		this.ldapServer = server;
		server.start();

		return server;
	}


	/**
	 * Each attempt builds a complete service. An attempt that finds no schema context entry throws
	 * SchemaNotInitializedException. The attempt with initSchema true always ends by throwing
	 * RestartAfterSchemaInit once extraction succeeds. On an empty work directory the path is
	 * therefore false, true, false, and the third service is the one returned. An existing schema
	 * partition returns on the first call.
	 */
	private DirectoryService tryToStartDirectorySevice() throws Exception, IOException, LdapException {
		DirectoryService ds;

		try {
			ds = startDirectoryService(false);
		} catch(SchemaNotInitializedException initSchema) {
			try {
				// Any exception other than RestartAfterSchemaInit from this attempt propagates to
				// start.
				ds = startDirectoryService(true);
			} catch(RestartAfterSchemaInit restart) {
				ds = startDirectoryService(false);
			}
		}

		return ds;
	}


	private void configureSSL(LdapServerExt server) throws KeyStoreException, IOException, NoSuchAlgorithmException,
		CertificateException, FileNotFoundException, UnrecoverableKeyException, InvalidParamException
	{
		if (this.ssl) {
			// The key and chain come from the certificate service under the "ca" argument and the
			// configured certificate name, so no keystore file is read.
			CertificateWithPrivateKey cert = certificateService.getCertificateWithPrivateKey("ca", sslCertificate);

			// Create and initialize an in-memory keystore holding the server certificate
			KeyStore keyStore = KeyStore.getInstance("JKS");
			// Loading with a null stream creates an empty keystore held only in memory. The same
			// password string protects the key entry and is handed to the server so it can read
			// that entry back.
			String sslKeystorePassword = "notneeded";
			keyStore.load(null, sslKeystorePassword.toCharArray());

			// Alias "1" is the only entry, so the server has exactly one key to choose.
			keyStore.setKeyEntry("1", cert.getPrivateKey(), sslKeystorePassword.toCharArray(), cert.getChain());

			// setting the keystore and password to the server object is mandatory if you plan to use a ldaps connection,
			// if you are going to use only starttls you may ignore this part
			server.setCertificatePassword(sslKeystorePassword);
			server.setKeystore(keyStore);

			TcpTransport sslTransport = new TcpTransport(sslHost, sslPort);
			log.info("Embedded LDAP server SSL will listen on " + sslHost + ":" + sslPort);

			// This second transport is switched to SSL; the plain one from startLDAPServer stays
			// as it is.
			sslTransport.enableSSL(true);
			server.addTransports(new Transport[]{ sslTransport });
		} else {
			log.debug("Embedded LDAP will not use SSL (no keystore configured).");
		}
	}


	/**
	 * Initialize the server
	 *
	 * @throws Exception
	 *             on error
	 */
	private DirectoryService startDirectoryService(boolean initSchema) throws Exception, IOException,
		LdapException
	{
		// Everything the instance layout derives (partitions, conf directory) lives under this
		// absolute work directory.
		File workDir = new File(basePath).getAbsoluteFile();

		// Initialize the LDAP service
		InstanceLayout instanceLayout = new InstanceLayout(workDir);

		// Cache service
		CacheService cacheService = new CacheService();
		cacheService.initialize(instanceLayout);
		// The numbers are the capacity arguments of the ehcache configurations: 1000 for "system"
		// and 10000 for "users".
		cacheService.attach(new Cache(new CacheConfiguration("system", 1000)));
		cacheService.attach(new Cache(new CacheConfiguration("users", 10000)));

		File schemaPartitionDirectory = new File(instanceLayout.getPartitionsDirectory(), "schema");
		SchemaManager schemaManager = initSchemaManager(workDir);
		// The trailing true is taken by initSchemaPartition, whose sync-on-write setting follows
		// initSchema instead.
		SchemaPartition schemaPartition = initSchemaPartition(initSchema, schemaManager,
				schemaPartitionDirectory.toURI(), true /* syncOnWrite */);

		// Init config-partition
		SingleFileLdifPartition configPartition = initConfigPartition(instanceLayout, cacheService,
				schemaManager);

		// Init directory-service
		DirectoryService ds = initDirectoryService(instanceLayout, configPartition, schemaManager, schemaPartition,
				cacheService);

		// Must follow initDirectoryService because it needs the service's admin session. It either
		// returns normally (schema present, initSchema false) or shuts the service down and throws
		// one of the two restart signals.
		initSchemaPartitionIfNeeded(initSchema, schemaManager, schemaPartition, ds);

		// Reached only on an attempt whose schema check passed, so the config rewrite runs once,
		// in the final successful attempt.
		updateMandatoryOpAttributes(ds, configPartition, schemaManager, schemaPartition);
		return ds;
	}


	private void updateMandatoryOpAttributes(DirectoryService ds, SingleFileLdifPartition configPartition,
		SchemaManager schemaManager, SchemaPartition schemaPartition) throws LdapException, Exception
	{
		// Collect the mandatory operational attribute types (objectClass, entryUUID, entryCSN, creatorsName,
		// createTimestamp)
		AttributeType ocAt = schemaManager.lookupAttributeTypeRegistry("objectClass");
		// Each attribute type is fetched from the schema manager's registry by name, and its
		// AttributeTypeOptions is stored under the primary name from getName.
		mandatoryEntryAtopMap.put(ocAt.getName(), new AttributeTypeOptions(ocAt));

		AttributeType uuidAt = schemaManager.lookupAttributeTypeRegistry("entryUUID");
		mandatoryEntryAtopMap.put(uuidAt.getName(), new AttributeTypeOptions(uuidAt));

		AttributeType csnAt = schemaManager.lookupAttributeTypeRegistry("entryCSN");
		mandatoryEntryAtopMap.put(csnAt.getName(), new AttributeTypeOptions(csnAt));

		AttributeType creatorAt = schemaManager.lookupAttributeTypeRegistry("creatorsName");
		mandatoryEntryAtopMap.put(creatorAt.getName(), new AttributeTypeOptions(creatorAt));

		AttributeType createdTimeAt = schemaManager
				.lookupAttributeTypeRegistry("createTimestamp");
		mandatoryEntryAtopMap.put(createdTimeAt.getName(), new AttributeTypeOptions(createdTimeAt));

		// True when config.ldif was extracted fresh, for example on a first run. Its entries then
		// get their operational attributes completed in one pass.
		if (isConfigPartitionFirstExtraction)
		{
			log.info("begining to update config partition LDIF files after modifying manadatory attributes");
			// Rewriting is off while the whole batch of entry modifications below runs, and
			// switched back on afterwards.
			configPartition.setEnableRewriting(false);
			updateMandatoryOpAttributes(configPartition, ds);
			configPartition.setEnableRewriting(true);
			log.info("config partition data was successfully updated");
		}
	}


	private DirectoryService initDirectoryService(InstanceLayout instanceLayout,
		SingleFileLdifPartition configPartition, SchemaManager schemaManager, SchemaPartition schemaPartition,
		CacheService cacheService) throws LdapException, Exception, IOException
	{
		// Init beana ApacheDS ze config partition LDIF
		ConfigPartitionReader cpReader = new ConfigPartitionReader(configPartition);
		// The directory service bean is read from the config partition's LDIF content, so settings
		// in config.ldif shape the created service.
		ConfigBean configBean = cpReader.readConfig();
		DirectoryServiceBean directoryServiceBean = configBean.getDirectoryServiceBean();

		DirectoryService ds = ServiceBuilder.createDirectoryService(directoryServiceBean, instanceLayout,
				schemaManager);
		// These calls override what the bean specified: anonymous access off, access control on,
		// change log off, and the manager, partitions, cache and layout built in
		// startDirectoryService.
		ds.setAllowAnonymousAccess(false);
		ds.setAccessControlEnabled(true);

		ds.getChangeLog().setEnabled(false);
		ds.setSchemaManager(schemaManager);
		ds.setSchemaPartition(schemaPartition);
		ds.addPartition(configPartition);
		ds.setCacheService(cacheService);
		ds.setInstanceLayout(instanceLayout);

		// The authenticator and interceptor changes below are made on the service after it has
		// started.
		ds.startup();

		AuthenticationInterceptor authInterceptor = (AuthenticationInterceptor) ds
				.getInterceptor("authenticationInterceptor");

		// Put the disabled-account check in front of the existing authenticators
		Set<Authenticator> authenticators = authInterceptor.getAuthenticators();
		// The array is one larger than the existing set. Index 0 receives the disabled-account
		// check, and the others are copied in the set's iteration order starting at index 1.
		// Example: with two existing authenticators a and b, the result is [deny, a, b].
		Authenticator[] authenticatorArray = new Authenticator[authenticators.size() + 1];
		Iterator<Authenticator> it = authenticators.iterator();
		for (int i = 0; i < authenticators.size(); ++i)
		{
			authenticatorArray[i + 1] = it.next();
		}

		authenticatorArray[0] = new DenyDisabledAccountAuthenticator(this);
		authInterceptor.setAuthenticators(authenticatorArray);

		// Inserted directly after whichever interceptor is first in the chain; its bind override
		// only hands the context on through super.bind.
		ds.addAfter(ds.getInterceptors().get(0).getName(), new BaseInterceptor()
		{
			@Override
			public void bind(BindOperationContext bindContext) throws LdapException
			{
				super.bind(bindContext);

			}
		});

		return ds;
	}


	private SchemaManager initSchemaManager(File workDir) throws Exception, LdapException {
		SchemaManager schemaManager = new DefaultSchemaManager();
		// All listed schemas are enabled before loadAllEnabled, so each must be resolvable by the
		// default schema manager or loading fails.
		schemaManager.enable(new String[] { "core", "apache", "apachemeta", "pwdpolicy", "system", "cosine",
				"inetorgperson", "kshield" });
		schemaManager.loadAllEnabled();
		return schemaManager;
	}


	private SchemaPartition initSchemaPartition(boolean initSchema, SchemaManager schemaManager,
		URI schemaPartitionPath, boolean syncOnWrite) throws LdapInvalidDnException, LdapException
	{
		JdbmPartition schemaSrcPartition = new JdbmPartition(schemaManager);
		schemaSrcPartition.setId("schema");
		// The same ou=schema suffix is looked up by initSchemaPartitionIfNeeded to tell an empty
		// partition from a filled one.
		schemaSrcPartition.setSuffixDn(new Dn(schemaManager, "ou=schema"));
		schemaSrcPartition.setPartitionPath(schemaPartitionPath);

		SchemaPartition schemaPartition = new SchemaPartition(schemaManager);
		schemaPartition.setWrappedPartition(schemaSrcPartition);

		// Sync on write is off during the extraction attempt (initSchema true) and on for normal
		// runs.
		schemaSrcPartition.setSyncOnWrite(!initSchema);
		schemaPartition.initialize();

		return schemaPartition;
	}


	/** Pokud nezna schema tak udela jeho inicializaci */
	private void initSchemaPartitionIfNeeded(boolean initSchema, SchemaManager schemaManager,
		SchemaPartition schemaPartition, DirectoryService ds) throws LdapException, IOException,
		SchemaNotInitializedException, RestartAfterSchemaInit
	{
		// The admin session is used for both the presence check and the direct add below.
		CoreSession session = ds.getAdminSession();
		Dn suffixDn = new Dn(schemaManager, "ou=schema");

		if (!initSchema) {
			// SchemaPartition was initalized before
			try {
				// Only existence matters; a missing ou=schema context entry is taken as an empty,
				// never-filled partition.
				session.lookup(suffixDn);
			} catch(LdapNoSuchObjectException e) {
				// The service is shut down before the signal is thrown, so the next attempt can
				// build a new one on the same work directory.
				shutdownDirectoryService(ds);
				log.info("this is the first time -> restarting for schema partition initialization");
				throw new SchemaNotInitializedException();
			}

			return;
		}

		// Init schema partition now
		JdbmPartition schemaSrcPartition = (JdbmPartition) schemaPartition.getWrappedPartition();

		// Inject the context entry for schemaBase
		Entry ctxEntry = ds.newEntry(suffixDn);
		ctxEntry.add("objectClass", "organizationalUnit");
		ctxEntry.add("ou", "schema");
		ctxEntry.add("entryCSN", new CsnFactory(1).newInstance().toString());
		ctxEntry.add("entryUUID", UUID.randomUUID().toString());

		schemaSrcPartition.add(new AddOperationContext(session, ctxEntry));

		// Extract the schema
		SchemaLdifToPartitionExtractor schemaExt = new SchemaLdifToPartitionExtractor(schemaManager,
				schemaSrcPartition);
		// Loads the schema LDIF content into the JDBM partition under ou=schema.
		schemaExt.extractOrCopy(true);

		// Ending with a shutdown and RestartAfterSchemaInit makes tryToStartDirectorySevice start
		// a fresh service that reads the filled partition.
		shutdownDirectoryService(ds);
		log.info("restarting with new schema partition");
		throw new RestartAfterSchemaInit();
	}


	private void shutdownDirectoryService(DirectoryService ds) {
		try {
			// Errors are only logged, so the callers above can still throw their restart signals.
			ds.shutdown();
		} catch (Exception e) {
			log.error("Error stopping Embedded LDAP: " + e.getMessage());
		}
	}


	private SingleFileLdifPartition initConfigPartition(InstanceLayout instanceLayout, CacheService cacheService,
		SchemaManager schemaManager) throws Exception
	{
		File confFile = new File(instanceLayout.getConfDirectory(), "config.ldif");

		// A fresh default config.ldif is written into the conf directory only when none exists,
		// and the flag marks it for the operational attribute rewrite.
		if (!confFile.exists())
		{
			LdifConfigExtractor.extractSingleFileConfig(instanceLayout.getConfDirectory(), "config.ldif", true);
			isConfigPartitionFirstExtraction = true;
		}

		SingleFileLdifPartition configPartition = new SingleFileLdifPartition(schemaManager);
		configPartition.setId("config");
		configPartition.setPartitionPath(confFile.toURI());
		// Entries in this partition are addressed under ou=config.
		configPartition.setSuffixDn(new Dn(schemaManager, "ou=config"));
		configPartition.setSchemaManager(schemaManager);
		configPartition.setCacheService(cacheService);
		configPartition.initialize();

		return configPartition;
	}


	/**
	 * Stop the server
	 */
	public void stop() {
		// The LDAP server is stopped before the directory service it uses. One try block covers
		// both, so an exception from the first stop skips the second and is only logged.
		try {
			if (ldapServer != null) {
				ldapServer.stop();
			}

			if (directoryService != null) {
				directoryService.shutdown();
			}

			log.info("Embedded LDAP server stopped.");
		} catch (Exception e) {
			log.error("Errror while shutting down Embedded LDAP: " + e.getMessage(), e);
		}
	}


	/**
	 * Completes the operational attributes of every entry under the partition's suffix. Each entry
	 * receives four REPLACE modifications: entryUUID, entryCSN, creatorsName and createTimestamp.
	 * Each one carries either the existing attribute or a generated one. objectClass is only
	 * requested in the search, not modified.
	 */
	private void updateMandatoryOpAttributes(Partition partition, DirectoryService ds) throws Exception {
		CoreSession session = ds.getAdminSession();
		String adminDn = session.getEffectivePrincipal().getName();
		// A presence filter on objectClass matches every entry in the subtree.
		PresenceNode node = new PresenceNode("objectClass");

		// Sized from the map, which holds five names once updateMandatoryOpAttributes has filled
		// it.
		String[] attrs = new String[mandatoryEntryAtopMap.size()];
		int pos = 0;

		for (AttributeTypeOptions attributeTypeOptions : mandatoryEntryAtopMap.values()) {
			attrs[pos++] = attributeTypeOptions.getAttributeType().getName();
		}

		EntryFilteringCursor cursor = session.search(partition.getSuffixDn(), SearchScope.SUBTREE, node,
				AliasDerefMode.NEVER_DEREF_ALIASES, attrs);
		// Positions the cursor before the first result so the next() loop starts at the first
		// entry.
		cursor.beforeFirst();

		List<Modification> mods = new ArrayList<Modification>();

		while (cursor.next()) {
			Entry entry = cursor.get();

			//get a mandatory UUID
			AttributeType atType = mandatoryEntryAtopMap.get("entryUUID")
					.getAttributeType();
			Object uuidValue = entry.get(atType);
			String uuid = uuidValue == null ? null : ((Attribute) uuidValue).getString();
			// When the checker rejects the current value, a new random UUID replaces it; otherwise
			// the entry's own attribute is written back.
			if (!uuidChecker.isValidSyntax(uuid)) {
				uuidValue = new DefaultAttribute(atType, new String[] { UUID.randomUUID().toString() });
			}

			Modification uuidMod = new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE,
					(Attribute) uuidValue);
			mods.add(uuidMod);

			//get mandatory CSN
			atType = mandatoryEntryAtopMap.get("entryCSN").getAttributeType();
			Object csnValue = entry.get(atType);
			String csn = csnValue == null ? null : ((Attribute) csnValue).getString();
			if (!csnChecker.isValidSyntax(csn)) {
				// A replacement CSN comes from the running directory service.
				csnValue = new DefaultAttribute(atType, new String[] { ds.getCSN().toString() });
			}

			Modification csnMod = new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE,
					(Attribute) csnValue);
			mods.add(csnMod);

			//get creators name
			atType = mandatoryEntryAtopMap.get("creatorsName").getAttributeType();
			Object creatorValue = entry.get(atType);
			// The value is trimmed first. Example: a value of "   " becomes "" and is replaced by
			// the admin principal's name, as is any string Dn.isValid rejects.
			String creator = creatorValue == null ? "" : ((Attribute) creatorValue).getString().trim();
			if (creator.length() == 0 || !Dn.isValid(creator)) {
				creatorValue = new DefaultAttribute(atType, new String[] { adminDn });
			}

			Modification creatorMod = new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE,
					(Attribute) creatorValue);
			mods.add(creatorMod);

			//get create timestamp
			atType = mandatoryEntryAtopMap.get("createTimestamp").getAttributeType();
			Object createdTimeValue = entry.get(atType);
			String createdTime = createdTimeValue == null ? null : ((Attribute) createdTimeValue)
					.getString();
			if (!timeChecker.isValidSyntax(createdTime)) {
				// A replacement timestamp is the current time in generalized time format.
				createdTimeValue = new DefaultAttribute(atType, new String[] { DateUtils.getGeneralizedTime() });
			}

			Modification createdMod = new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE,
					(Attribute) createdTimeValue);
			mods.add(createdMod);

			if (!mods.isEmpty()) {
				log.debug("modifying the entry {} after adding missing manadatory operational attributes",
						entry.getDn());
				ModifyOperationContext modifyContext = new ModifyOperationContext(session);
				modifyContext.setEntry(entry);
				modifyContext.setDn(entry.getDn());
				modifyContext.setModItems(mods);
				// Applied directly on the partition with the admin session, without going through
				// the service's interceptor chain.
				partition.modify(modifyContext);
			}

			// The list is reused, so it is cleared after each entry to keep one entry's
			// modifications off the next.
			mods.clear();
		}

		cursor.close();
	}


	public DirectoryService getDS() {
		return directoryService;
	}


	public CoreSession getAdminSession() {
		// Works only after start has set directoryService.
		return directoryService.getAdminSession();
	}


	/**
	 * Synchronized on the class together with stopApacheDS. Errors left from an earlier attempt
	 * under "ldapsrv" are cleared first. Returns null when the embedded server is disabled or when
	 * start or the setup check throws; in that case the failure is logged as a startup error and
	 * the instance is stopped.
	 */
	public static synchronized ApacheDSService startApacheDS(FilePathProvider filePathProvider, Config config,
		CertificateService certService, AlertService alerts)
	{
		ApacheDSService apacheDS = null;
		alerts.clearStartupErrors("ldapsrv");
		if (config.getBoolean("enableEmbeddedLDAP"))
		{
			apacheDS = new ApacheDSService(filePathProvider.getPath("ldap"), config.get("embeddedLDAPHost"), config.getInt("embeddedLDAPPort"), config.getBoolean("embeddedLDAPSSLEnabled"),
					certService, config.get("embeddedLDAPHostSSL"), config.getInt("embeddedLDAPPortSSL"), config.get("embeddedLDAPCertificate"));

			try {
				apacheDS.start();
				// Runs only after a successful start, so the setup check always sees a running
				// service.
				ApacheDSSetup.checkConfig(apacheDS, config);
			} catch (Exception e) {
				alerts.logStartupError("ldapsrv", "Failed to start embedded LDAP server: "
						+ e.getMessage(), e);
				stopApacheDS(apacheDS);
				apacheDS = null;
			}
		}
		return apacheDS;
	}


	/**
	 * Accepts null, as startApacheDS may return it, and logs failures only at debug level.
	 */
	public static synchronized void stopApacheDS(ApacheDSService apacheDS) {
		if (apacheDS != null) {
			try {
				apacheDS.stop();
			} catch (Exception e) {
				log.debug("Error stopping ApacheDS!", e);
			}
		}
	}


	/**
	 * Resets path with the ApacheDS lock files.
	 *
	 * @param msg the messages
	 * @return true if no error
	 */
	public boolean resetApacheDS(Messages msg)
	{
		// The result is the AND of the four directory deletions, so one failure makes it false
		// while the rest are still attempted.
		boolean ret = true;
		
		String ldapPath = this.basePath;
		
		ret &= deleteSubdirectory(ldapPath, "cache", msg);
		ret &= deleteSubdirectory(ldapPath, "log", msg);
		ret &= deleteSubdirectory(ldapPath, "partitions", msg);
		ret &= deleteSubdirectory(ldapPath, "run", msg);

		File dirservLockFile = new File(ldapPath, ".dirservice.lock");
		// File.delete also returns false when the lock file does not exist. That case is only
		// logged and does not change the returned result.
		if (!dirservLockFile.delete()) {
			log.error("Error deleting Apache DS dirservice lock at '" + ldapPath + "'!");
		}
		
		return ret;
	}


	private boolean deleteSubdirectory(String ldapPath, String subdir, Messages msg)
	{
		boolean ret;
		
		File dir = new File(ldapPath, subdir);
		try {
			// FileUtils.deleteDirectory removes the directory with its contents and returns
			// without error when the directory does not exist. An IOException becomes a message in
			// msg and a false result.
			FileUtils.deleteDirectory(dir);
			ret = true;
		} catch (IOException e) {
			msg.addError("Failed to delete " + dir.getAbsolutePath() + "! " + e.getLocalizedMessage());
			ret = false;
		}
		
		return ret;
	}

	/********************************************************************************************/

	private static final class DenyDisabledAccountAuthenticator implements Authenticator
	{
		/**
		 * Gives the authenticator the service's admin session, so the bind DN's entry can be read
		 * regardless of who is binding.
		 */
		private final ApacheDSService apache;

		DenyDisabledAccountAuthenticator(ApacheDSService apache) {
			this.apache = apache;
		}


		@Override
		public void invalidateCache(Dn bindDn) {

		}


		@Override
		public void init(DirectoryService directoryService) throws LdapException {

		}


		@Override
		public AuthenticationLevel getAuthenticatorType() {
			// Declares the simple authentication level.
			return AuthenticationLevel.SIMPLE;
		}


		@Override
		public void destroy() {

		}


		@Override
		public void checkPwdPolicy(Entry userEntry) throws LdapException {

		}



		@Override
		public LdapPrincipal authenticate(BindOperationContext bindContext) throws Exception {
			// Reads only the employeeType attribute of the entry named by the bind DN.
			Attribute employeeTypeAttr = apache.getAdminSession().lookup(bindContext.getDn(), "employeeType").get("employeeType");

			// contains compares whole values. Example: values "staff" and "[account-disabled]"
			// match, while a single value "staff [account-disabled]" does not.
			if (employeeTypeAttr != null && employeeTypeAttr.contains("[account-disabled]")) {
				throw new PasswordPolicyException("Account disabled!");
			}

			// When the entry is not marked disabled, no principal is produced here.
			return null;
		}

	}

}
