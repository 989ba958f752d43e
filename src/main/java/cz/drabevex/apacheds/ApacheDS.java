/*
 * Embeds an ApacheDS directory service and LDAP server whose files live under a base directory.
 * start first builds the directory service, which can take up to three runs. A run that finds no
 * schema partition throws SchemaNotInitializedException. A run that fills the schema partition
 * throws RestartAfterSchemaInit. A final normal run then succeeds. The LDAP server is then started
 * on a plain TCP transport, plus an SSL transport when a PKCS12 keystore is configured. Freshly
 * extracted config entries get their operational attributes backfilled, and an extra authenticator
 * rejects binds whose entry's employeeType holds "[account-disabled]".
 */
package cz.drabevex.apacheds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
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

import org.apache.commons.lang.time.StopWatch;
import org.apache.directory.api.ldap.model.constants.AuthenticationLevel;
import org.apache.directory.api.ldap.model.constants.SchemaConstants;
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
 * Holds the listen settings and the running server and service. start must complete before getDS,
 * getAdminSession or a bind through the extra authenticator can use directoryService.
 */
public class ApacheDS {

	private final static Logger log = LoggerFactory.getLogger(ApacheDS.class);

	private final String basePath;
	private final int tcpPort;
	private DirectoryService directoryService;
	private final String tcpHost;
	private final String sslHost;
	private final int sslPort;
	private final String sslKeystorePassword;
	private final String sslKeystore;

	/**
	 * Set by initConfigPartition when config.ldif had to be extracted and never reset. If the
	 * first run extracts the file, it dies in the schema check before the backfill, and the flag
	 * stays true. The final run, which finds the file already present, therefore still performs
	 * the backfill.
	 */
	private boolean isConfigPartitionFirstExtraction = false;
	private final static boolean isSchemaPartitionFirstExtraction = false;
	/**
	 * Keyed by attribute type name and filled on every run; put overwrites the same five keys, so
	 * the size stays five across restarts. The backfill later looks entries up by SchemaConstants
	 * names, which only succeeds when getName() returns those same strings.
	 */
	private final Map<String, AttributeTypeOptions> mandatoryEntryAtopMap = new HashMap<>();
	private final UuidSyntaxChecker uuidChecker = new UuidSyntaxChecker();
	private final CsnSyntaxChecker csnChecker = new CsnSyntaxChecker();
	private final GeneralizedTimeSyntaxChecker timeChecker = new GeneralizedTimeSyntaxChecker();
	private LdapServerExt ldapServer;

	public ApacheDS(String basePath, String tcpHost, int tcpPort, String sslHost, int sslPort, String sslKeystore, String sslKeystorePassword) {
		this.basePath = basePath;
		this.tcpHost = tcpHost;
		this.tcpPort = tcpPort;
		this.sslHost = sslHost;
		this.sslPort = sslPort;
		this.sslKeystore = sslKeystore;
		this.sslKeystorePassword = sslKeystorePassword;
	}



	/**
	 * If the LDAP server fails to start, stop shuts down the already running directory service
	 * before the exception is rethrown. A failure inside tryToStartDirectoryService propagates
	 * directly, with directoryService still unassigned.
	 */
	public void start() throws Exception {
		StopWatch stopwatch = new StopWatch();
		stopwatch.start();
		directoryService = tryToStartDirectoryService();
		try {
			ldapServer = startLDAPServer();
			stopwatch.stop();
			log.info("Embedded LDAP server started in : " + stopwatch.getTime() + " ms");
		} catch (Exception e) {
			stopwatch.stop();
			stop();
			throw e;
		}
	}



	public LdapServerExt startLDAPServer() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, Exception {
		// Transports are set before configureSSL appends the SSL one, and start is called only
		// after both are in place.
		LdapServerExt server = new LdapServerExt();
		server.setDirectoryService(directoryService);
		server.setTransports(new Transport[] { new TcpTransport(tcpHost, tcpPort) });
		log.info("Embedded LDAP server TCP will listen on " + tcpHost + ":" + tcpPort);

		configureSSL(server);

		server.start();
		return server;
	}



	/**
	 * Trace for a fresh base directory: run 1 finds no ou=schema and throws
	 * SchemaNotInitializedException. Run 2 populates the schema and throws RestartAfterSchemaInit.
	 * Run 3 starts normally. With an existing schema, run 1 returns directly. Any other exception
	 * from runs 2 or 3 propagates.
	 */
	public DirectoryService tryToStartDirectoryService() throws Exception, IOException, LdapException {
		DirectoryService ds;
		try {
			ds = startDirectoryService(false);
		} catch (SchemaNotInitializedException initSchema) {
			try {
				ds = startDirectoryService(true);
			} catch (RestartAfterSchemaInit restart) {
				ds = startDirectoryService(false);
			}
		}
		return ds;
	}



	public void configureSSL(LdapServerExt server) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, UnrecoverableKeyException {
		// A null or blank keystore path disables SSL entirely, and the SSL host and port are then
		// ignored.
		if (sslKeystore == null || sslKeystore.trim().isEmpty()) {
			log.debug("Embedded LDAP will not use SSL (no keystore configured).");
			return;
		}

		// The password must be non-null whenever a keystore is set. The same password unlocks the
		// PKCS12 store and is handed to the server as the certificate password.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(sslKeystore)) {
			ks.load(is, sslKeystorePassword.toCharArray());
		}
		server.setCertificatePassword(sslKeystorePassword);
		server.setKeystore(ks);
		TcpTransport sslTransport = new TcpTransport(sslHost, sslPort);
		log.info("Embedded LDAP server SSL will listen on " + sslHost + ":" + sslPort);
		sslTransport.enableSSL(true);
		// addTransports appends, so the plain TCP transport set earlier keeps listening alongside
		// the SSL one.
		server.addTransports(new Transport[] { sslTransport });
	}



	/**
	 * Each run builds everything from scratch: cache service, schema manager, schema partition,
	 * config partition, then the started service. Only after that does it check the schema and
	 * backfill attributes. The schema check can shut the service down and throw to force the next
	 * run.
	 */
	private DirectoryService startDirectoryService(boolean initSchema) throws Exception, IOException, LdapException {
		final File workDir = new File(basePath).getAbsoluteFile();
		InstanceLayout instanceLayout = new InstanceLayout(workDir);
		CacheService cacheService = new CacheService();
		cacheService.initialize(instanceLayout);
		// Two named caches are attached with capacity arguments 1000 and 10000.
		cacheService.attach(new Cache(new CacheConfiguration("system", 1000)));
		cacheService.attach(new Cache(new CacheConfiguration("users", 10000)));

		File schemaPartitionDirectory = new File(instanceLayout.getPartitionsDirectory(), "schema");
		SchemaManager schemaManager = initSchemaManager(workDir);
		SchemaPartition schemaPartition = initSchemaPartition(initSchema, schemaManager, schemaPartitionDirectory.toURI(), true);
		SingleFileLdifPartition configPartition = initConfigPartition(instanceLayout, cacheService, schemaManager);
		DirectoryService ds = initDirectoryService(instanceLayout, configPartition, schemaManager, schemaPartition, cacheService);
		initSchemaPartitionIfNeeded(initSchema, schemaManager, schemaPartition, ds);
		updateMandatoryOpAttributes(ds, configPartition, schemaManager, schemaPartition);
		return ds;
	}



	public void updateMandatoryOpAttributes(DirectoryService ds, SingleFileLdifPartition configPartition, SchemaManager schemaManager, SchemaPartition schemaPartition) throws LdapException, Exception {
		// Registers objectClass, entryUUID, entryCSN, creatorsName and createTimestamp in the map
		// read by the backfill overload below.
		AttributeType ocAt = schemaManager.lookupAttributeTypeRegistry(SchemaConstants.OBJECT_CLASS_AT);
		mandatoryEntryAtopMap.put(ocAt.getName(), new AttributeTypeOptions(ocAt));
		AttributeType uuidAt = schemaManager.lookupAttributeTypeRegistry(SchemaConstants.ENTRY_UUID_AT);
		mandatoryEntryAtopMap.put(uuidAt.getName(), new AttributeTypeOptions(uuidAt));
		AttributeType csnAt = schemaManager.lookupAttributeTypeRegistry(SchemaConstants.ENTRY_CSN_AT);
		mandatoryEntryAtopMap.put(csnAt.getName(), new AttributeTypeOptions(csnAt));
		AttributeType creatorAt = schemaManager.lookupAttributeTypeRegistry(SchemaConstants.CREATORS_NAME_AT);
		mandatoryEntryAtopMap.put(creatorAt.getName(), new AttributeTypeOptions(creatorAt));
		AttributeType createdTimeAt = schemaManager.lookupAttributeTypeRegistry(SchemaConstants.CREATE_TIMESTAMP_AT);
		mandatoryEntryAtopMap.put(createdTimeAt.getName(), new AttributeTypeOptions(createdTimeAt));

		// The backfill runs only when config.ldif was extracted fresh by this instance, so an
		// existing config file is not rewritten.
		if (isConfigPartitionFirstExtraction) {
			log.info("begining to update config partition LDIF files after modifying manadatory attributes");
			// important : disable the update when we modify it
			configPartition.setEnableRewriting(false);
			updateMandatoryOpAttributes(configPartition, ds);
			configPartition.setEnableRewriting(true);
			log.info("config partition data was successfully updated");
		}
	}



	/**
	 * The service is built from the directory service bean read out of the config partition. Its
	 * anonymous access, access control and change log settings are then overridden in code before
	 * startup.
	 */
	public DirectoryService initDirectoryService(InstanceLayout instanceLayout, SingleFileLdifPartition configPartition, SchemaManager schemaManager, SchemaPartition schemaPartition, CacheService cacheService) throws LdapException, Exception, IOException {
		ConfigPartitionReader cpReader = new ConfigPartitionReader(configPartition);
		ConfigBean configBean = cpReader.readConfig();
		DirectoryServiceBean directoryServiceBean = configBean.getDirectoryServiceBean();
		DirectoryService ds = ServiceBuilder.createDirectoryService(directoryServiceBean, instanceLayout, schemaManager);

		ds.setAllowAnonymousAccess(false);
		ds.setAccessControlEnabled(true);
		ds.getChangeLog().setEnabled(false);
		ds.setSchemaManager(schemaManager);
		ds.setSchemaPartition(schemaPartition);
		ds.addPartition(configPartition);
		ds.setCacheService(cacheService);

		ds.setInstanceLayout(instanceLayout);
		// Authenticators are rewired after startup because the authentication interceptor is
		// fetched from the started service's chain.
		ds.startup();

		AuthenticationInterceptor authInterceptor = (AuthenticationInterceptor) ds.getInterceptor("authenticationInterceptor");
		Set<Authenticator> authenticators = authInterceptor.getAuthenticators();
		// The array is one slot longer than the existing set, and the loop fills slots from index
		// 1 upward. For example, two existing authenticators land at indices 1 and 2 of a length-3
		// array, leaving index 0 for the disabled-account check.
		Authenticator[] authenticatorArray = new Authenticator[authenticators.size() + 1];
		{
			Iterator<Authenticator> iterator = authenticators.iterator();
			for (int i = 0; i < authenticators.size(); i++) {
				authenticatorArray[i + 1] = iterator.next();
			}
		}
		// the disabled-account check runs before the regular authenticators
		authenticatorArray[0] = new DenyDisabledAccountAuthenticator(this);
		authInterceptor.setAuthenticators(authenticatorArray);

		// Inserts an extra interceptor directly after whichever interceptor is first in the chain.
		// Its bind simply passes to the base implementation.
		ds.addAfter(ds.getInterceptors().get(0).getName(),
				new BaseInterceptor() {

					@Override
					public void bind(BindOperationContext bindContext) throws LdapException {
						super.bind(bindContext);
					}
		});

		return ds;
	}



	public SchemaManager initSchemaManager(File workDir) throws Exception, LdapException {
		SchemaManager schemaManager = new DefaultSchemaManager();
		// The enabled schema set includes "kshield" alongside the stock schemas. All of them must
		// load, or loadAllEnabled fails the run.
		schemaManager.enable(new String[] { "core", "apache", "apachemeta", "pwdpolicy", "system", "cosine", "inetorgperson", "kshield" });
		schemaManager.loadAllEnabled();
		return schemaManager;
	}



	public SchemaPartition initSchemaPartition(boolean initSchema, SchemaManager schemaManager, URI schemaPartitionPath, boolean syncOnWrite) throws LdapInvalidDnException, LdapException {
		// The schema data lives in a JDBM partition with suffix ou=schema, wrapped by a
		// SchemaPartition that the service uses.
		JdbmPartition schemaSrcPartition = new JdbmPartition(schemaManager);
		schemaSrcPartition.setId("schema");
		schemaSrcPartition.setSuffixDn(new Dn(schemaManager, "ou=schema"));
		schemaSrcPartition.setPartitionPath(schemaPartitionPath);
		SchemaPartition schemaPartition = new SchemaPartition(schemaManager);
		schemaPartition.setWrappedPartition(schemaSrcPartition);

		// Sync on write is off during the population run (initSchema true) and on for normal runs.
		schemaSrcPartition.setSyncOnWrite(!initSchema);
		schemaPartition.initialize();
		return schemaPartition;
	}



	/**
	 * Drives the restart protocol through exceptions, shutting the service down before each throw
	 * so the next run starts clean. A normal run returns only if ou=schema exists. A population
	 * run always ends by throwing RestartAfterSchemaInit.
	 */
	public void initSchemaPartitionIfNeeded(boolean initSchema, SchemaManager schemaManager, SchemaPartition schemaPartition, DirectoryService ds) throws LdapException, IOException, SchemaNotInitializedException, RestartAfterSchemaInit {
		CoreSession session = ds.getAdminSession();
		Dn suffixDn = new Dn(schemaManager, "ou=schema");
		if (!initSchema) {
			try {
				session.lookup(suffixDn);
			} catch (LdapNoSuchObjectException e) {
				shutdownDirectoryService(ds);
				log.info("this is the first time -> restarting for schema partition initialization");
				throw new SchemaNotInitializedException();
			}
			return;
		}

		JdbmPartition schemaSrcPartition = (JdbmPartition) schemaPartition.getWrappedPartition();
		// Builds the ou=schema context entry by hand with an organizationalUnit class, a CSN from
		// a factory with replica id 1, and a random UUID.
		Entry ctxEntry = ds.newEntry(suffixDn);
		ctxEntry.add(SchemaConstants.OBJECT_CLASS_AT, SchemaConstants.ORGANIZATIONAL_UNIT_OC);
		ctxEntry.add(SchemaConstants.OU_AT, "schema");
		ctxEntry.add(SchemaConstants.ENTRY_CSN_AT, new CsnFactory(1).newInstance().toString());
		ctxEntry.add(SchemaConstants.ENTRY_UUID_AT, UUID.randomUUID().toString());

		// Written straight into the JDBM partition rather than through the session, so the
		// interceptor chain does not see this add. The extractor then fills the partition beneath
		// the context entry.
		schemaSrcPartition.add(new AddOperationContext(session, ctxEntry));
		SchemaLdifToPartitionExtractor schemaExt = new SchemaLdifToPartitionExtractor(schemaManager, schemaSrcPartition);
		schemaExt.extractOrCopy(true);

		shutdownDirectoryService(ds);
		log.info("restarting with new schema partition");
		throw new RestartAfterSchemaInit();
	}



	/**
	 * Shutdown failures are logged by message only and swallowed, so the restart exceptions thrown
	 * after it still reach tryToStartDirectoryService.
	 */
	public void shutdownDirectoryService(DirectoryService ds) {
		try {
			ds.shutdown();
		} catch (Exception e) {
			log.error("Error stopping Embedded LDAP: " + e.getMessage());
		}
	}



	private SingleFileLdifPartition initConfigPartition(InstanceLayout instanceLayout, CacheService cacheService, SchemaManager schemaManager) throws Exception {
		final File confFile = new File(instanceLayout.getConfDirectory(), "config.ldif");
		// Extracts the default configuration only when config.ldif is absent, and records that for
		// the later backfill.
		if (!confFile.exists()) {
			LdifConfigExtractor.extractSingleFileConfig(instanceLayout.getConfDirectory(), "config.ldif", true);
			isConfigPartitionFirstExtraction = true;
		}
		SingleFileLdifPartition configPartition = new SingleFileLdifPartition(schemaManager);
		configPartition.setId("config");
		configPartition.setPartitionPath(confFile.toURI());
		configPartition.setSuffixDn(new Dn(schemaManager, "ou=config"));
		configPartition.setSchemaManager(schemaManager);
		configPartition.setCacheService(cacheService);
		configPartition.initialize();
		return configPartition;
	}



	/**
	 * Stops the LDAP server
	 */
	public void stop() {
		// The null checks let stop run after a partial start, for example from start's failure
		// path. If the server's stop throws, the directory service shutdown is skipped, and the
		// exception is only logged.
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
	 * Rewrites every entry under the partition suffix. entryUUID, entryCSN, creatorsName and
	 * createTimestamp each get a REPLACE modification. A valid existing value is replaced with
	 * itself, while a missing or invalid one gets a fresh value.
	 */
	public void updateMandatoryOpAttributes(Partition partition, DirectoryService ds) throws Exception {
		CoreSession session = ds.getAdminSession();
		// The admin principal's DN becomes the creatorsName fallback.
		String adminDn = session.getEffectivePrincipal().getName();
		// A presence filter on objectClass matches every entry in the subtree.
		PresenceNode node = new PresenceNode(SchemaConstants.OBJECT_CLASS_AT);
		// The requested attribute list holds all five mapped names, including objectClass, which
		// is read but never modified.
		String[] attrs = new String[mandatoryEntryAtopMap.size()];
		int pos = 0;
		for (AttributeTypeOptions attributeTypeOptions : mandatoryEntryAtopMap.values()) {
			attrs[pos++] = attributeTypeOptions.getAttributeType().getName();
		}
		EntryFilteringCursor cursor = session.search(partition.getSuffixDn(), SearchScope.SUBTREE, node, AliasDerefMode.NEVER_DEREF_ALIASES, attrs);
		cursor.beforeFirst();

		List<Modification> mods = new ArrayList<Modification>();

		while (cursor.next()) {
			Entry entry = cursor.get();
			AttributeType atType = mandatoryEntryAtopMap.get(SchemaConstants.ENTRY_UUID_AT).getAttributeType();
			Object uuidValue = entry.get(atType);
			String uuid = uuidValue == null ? null : ((Attribute) uuidValue).getString();
			// A missing entryUUID yields a null string, which the checker is expected to reject,
			// so a random UUID is generated.
			if (!uuidChecker.isValidSyntax(uuid)) {
				uuidValue = new DefaultAttribute(atType, UUID.randomUUID().toString());
			}
			Modification uuidMod = new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, (Attribute) uuidValue);
			mods.add(uuidMod);

			atType = mandatoryEntryAtopMap.get(SchemaConstants.ENTRY_CSN_AT).getAttributeType();
			Object csnValue = entry.get(atType);
			String csn = csnValue == null ? null : ((Attribute) csnValue).getString();
			if (!csnChecker.isValidSyntax(csn)) {
				// A replacement CSN comes from the running service's CSN generator.
				csnValue = new DefaultAttribute(atType, ds.getCSN().toString());
			}
			Modification csnMod = new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, (Attribute) csnValue);
			mods.add(csnMod);

			atType = mandatoryEntryAtopMap.get(SchemaConstants.CREATORS_NAME_AT).getAttributeType();
			Object creatorValue = entry.get(atType);
			// Trimming before the checks means a whitespace-only creatorsName, such as "  ",
			// becomes "" and is replaced with the admin DN. A non-blank value that does not parse
			// as a DN is replaced too.
			String creator = creatorValue == null ? "" : ((Attribute) creatorValue).getString().trim();
			if (creator.length() == 0 || !Dn.isValid(creator)) {
				creatorValue = new DefaultAttribute(atType, adminDn);
			}
			Modification creatorMod = new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, (Attribute) creatorValue);
			mods.add(creatorMod);

			atType = mandatoryEntryAtopMap.get(SchemaConstants.CREATE_TIMESTAMP_AT).getAttributeType();
			Object createdValue = entry.get(atType);
			String createdTime = createdValue == null ? null : ((Attribute) createdValue).getString();
			if (!timeChecker.isValidSyntax(createdTime)) {
				// An invalid or missing createTimestamp is set to the current generalized time,
				// not the entry's real creation time.
				createdValue = new DefaultAttribute(atType, DateUtils.getGeneralizedTime());
			}
			Modification createdMod = new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, (Attribute) createdValue);
			mods.add(createdMod);

			if (!mods.isEmpty()) {
				log.debug("modifying the entry {} after adding missing manadatory operational attributes", entry.getDn());
				ModifyOperationContext modifyContext = new ModifyOperationContext(session);
				modifyContext.setEntry(entry);
				modifyContext.setDn(entry.getDn());
				modifyContext.setModItems(mods);
				// The modify goes directly to the partition, bypassing the session's interceptor
				// chain.
				partition.modify(modifyContext);
			}
			// Cleared per entry so each modify carries only that entry's four modifications.
			mods.clear();
		}
		cursor.close();
	}



	public DirectoryService getDS() {
		return directoryService;
	}



	public CoreSession getAdminSession() {
		// Valid only once start has assigned directoryService.
		return directoryService.getAdminSession();
	}



	/**
	 * Registered as a SIMPLE authenticator and placed first. The init, destroy, cache invalidation
	 * and password policy hooks do nothing.
	 */
	private static final class DenyDisabledAccountAuthenticator implements Authenticator {

		private final ApacheDS apache;



		DenyDisabledAccountAuthenticator(ApacheDS apache) {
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
			// Reads the bind DN's employeeType through the admin session, so the lookup does not
			// depend on the binding user's own access rights.
			Attribute et = apache.getAdminSession().lookup(bindContext.getDn(), "employeeType").get("employeeType");
			if (et != null) {
				// contains matches a whole attribute value, so only a value exactly equal to
				// "[account-disabled]" blocks the bind.
				if (et.contains("[account-disabled]")) {
					throw new PasswordPolicyException("Account disabled!");
				}
			}
			// Returns null instead of a principal when the account is not disabled, so this
			// authenticator never authenticates a bind itself.
			return null;
		}

	}
}
