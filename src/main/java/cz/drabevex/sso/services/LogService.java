package cz.drabevex.sso.services;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.net.SyslogAppender;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.TurboFilterList;
import ch.qos.logback.classic.turbo.DynamicThresholdFilter;
import ch.qos.logback.classic.turbo.MDCValueLevelPair;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.rolling.helper.FileNamePattern;
import ch.qos.logback.core.spi.FilterReply;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.AuditRecordCEFConverter;
import cz.drabevex.logging.AuditRecordCSVConverter;
import cz.drabevex.logging.LogLine;
import cz.drabevex.logging.ThrottlingDuplicateMessageFilter;
import cz.drabevex.logging.audit.AuditLogFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * kshield internally uses logback logging framework.
 * <p>
 * this service allows to reconfigure logger behavior according to configuration parameters and provides
 * kshield log file reading capabilities.
 */
public class LogService {
	/**
	 * Also used to report problems with the logging setup itself, so those messages go through the
	 * same filters configured below.
	 */
	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(LogService.class);

	/**
	 * Only DETAILED and DEBUG change logger levels. CLIENT, API, SAML, OIDC and RADIUS keep the
	 * DEFAULT levels and add an extra turbo filter instead.
	 */
	public enum DiagnosticLogMode {
		DEFAULT   // just important short messages, no client debug
		,CLIENT   // client API debug enabled
		,API      // external mgmt API debug enabled
		,SAML     // SAML authN debug enabled
		,OIDC     // OIDC authN debug enabled
		,RADIUS   // RADIUS authN debug enabled
		,DETAILED // all cz.drabevex classes debug
		,DEBUG    // whole application debug
	}

	// ---------------------------------------------------------------------------------------------

	Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
	Logger apacheLogger = (Logger) LoggerFactory.getLogger("org.apache");
	Logger tdpLogger = (Logger) LoggerFactory.getLogger("cz.drabevex");
	Logger clusterLogger = (Logger) LoggerFactory.getLogger("com.hazelcast");

	List<String> clientAddressFilter = new ArrayList<>();
	List<String> requestAddressFilter = new ArrayList<>();

	private FileNamePattern fileNamePattern;
	/**
	 * Used until configure() reads diagnosticLogDisplayLines.
	 */
	private int displayLines = 50000;

	// ---------------------------------------------------------------------------------------------

	public LogService() {
		this(Logger.ROOT_LOGGER_NAME, "LOGFILE");
	}

	/**
	 * @param loggerName - name of the logger under which kshield code logs message
	 * @param appenderName - name of the appender writing logger's messages to file
	 */
	public LogService(String loggerName, String appenderName) {
		// The casts below throw ClassCastException if the appender is not a RollingFileAppender or
		// its policy is not time based.
		Logger logger = (Logger) LoggerFactory.getLogger(loggerName);
		RollingFileAppender appender = (RollingFileAppender) logger.getAppender(appenderName);
		if (appender != null) {
			TimeBasedRollingPolicy policy = (TimeBasedRollingPolicy) appender.getRollingPolicy();
			if (policy != null) {
				// If this stays null, getLogFilePath and readLog throw NullPointerException.
				fileNamePattern = new FileNamePattern(policy.getFileNamePattern(), policy.getContext());
			} else {
				log.error("No rolling policy defined under appender LOGFILE in logback.xml");
			}
		} else {
			log.error("No 'LOGFILE' appender defined in logback.xml");
		}
	}

	public void setDiagnosticLogMode(DiagnosticLogMode logType) {
		if (logType == DiagnosticLogMode.DETAILED) {
			log.info("setting DETAILED log mode");
			rootLogger.setLevel(Level.WARN);
			apacheLogger.setLevel(Level.WARN);
			tdpLogger.setLevel(Level.DEBUG);
			clusterLogger.setLevel(Level.DEBUG);
		} else if (logType == DiagnosticLogMode.DEBUG) {
			log.info("setting DEBUG log mode");
			rootLogger.setLevel(Level.DEBUG);
			apacheLogger.setLevel(Level.WARN);
			tdpLogger.setLevel(Level.DEBUG);
			clusterLogger.setLevel(Level.DEBUG);
		} else {
			log.info("setting DEFAULT log mode");
			rootLogger.setLevel(Level.WARN);
			tdpLogger.setLevel(Level.INFO);
			apacheLogger.setLevel(Level.OFF);
			clusterLogger.setLevel(Level.WARN);
		}

		// Turbo filters run in list order and the first non-NEUTRAL reply decides. Clearing first
		// lets repeated calls replace the filters instead of stacking them.
		TurboFilterList turboFilters = rootLogger.getLoggerContext().getTurboFilterList();
		turboFilters.clear();

		ThrottlingDuplicateMessageFilter dmf = new ThrottlingDuplicateMessageFilter();
		dmf.setAllowedRepetitions(3);
		dmf.start();
		turboFilters.add(dmf);

		// An ACCEPT reply from a turbo filter skips the logger level check. So "important" INFO
		// events are still written under a WARN root level, and every ERROR is accepted here.
		addImportantTurboFilter(turboFilters);

		// Added after the important filter, because these filters DENY everything below their
		// threshold and would otherwise drop the important events.
		if (DiagnosticLogMode.CLIENT == logType) {
			configureClientTurboFilter(turboFilters);
		} else if (DiagnosticLogMode.API == logType) {
			configureAPITurboFilter(turboFilters, "api");
		} else if (DiagnosticLogMode.SAML == logType) {
			configureAPITurboFilter(turboFilters, "saml");
		} else if (DiagnosticLogMode.OIDC == logType) {
			configureAPITurboFilter(turboFilters, "oidc");
		} else if (DiagnosticLogMode.RADIUS == logType) {
			configureAPITurboFilter(turboFilters, "radius");
		}
	}

	/**
	 * Adds dynamic threshold filter allowing logging 'important' events even if log level
	 * is higher than specified by parameter. An 'important' event usually means events that
	 * should be logged despite kshield log level settings (e.g. user authN/authZ)
	 * <p>
	 * @param turboFilters - current list of filters
	 */
	private void addImportantTurboFilter(TurboFilterList turboFilters) {
		// NEUTRAL for lower events leaves the decision to later filters or to the logger levels.
		DynamicThresholdFilter impFilter = new DynamicThresholdFilter();
		impFilter.setContext(rootLogger.getLoggerContext());
		impFilter.setKey("app-context");
		impFilter.setDefaultThreshold(Level.ERROR);
		impFilter.setOnHigherOrEqual(FilterReply.ACCEPT);
		impFilter.setOnLower(FilterReply.NEUTRAL);
		addImportantContext(impFilter);
		impFilter.start();

		turboFilters.add(impFilter);
	}

	/**
	 * configures dynamic threshold filter setting up various log levels.
	 * <p>
	 * @param turboFilters - current list of filters
	 * @param contextId "api"/"saml"/"oidc"/"radius"
	 */
	public void configureAPITurboFilter(TurboFilterList turboFilters, String contextId) {
		// Events whose app-context equals contextId pass from DEBUG up. All others pass only at
		// ERROR, so INFO and WARN without that context are dropped in this mode.
		DynamicThresholdFilter apiFilter = new DynamicThresholdFilter();
		log.info("enabling API log filter (" + contextId + ")");
		apiFilter.setContext(rootLogger.getLoggerContext());
		apiFilter.setKey("app-context");
		apiFilter.setDefaultThreshold(Level.ERROR);
		// With an address list, matching events are left NEUTRAL here so the clientIP filter below
		// also has to agree.
		if (requestAddressFilter.isEmpty()) {
			apiFilter.setOnHigherOrEqual(FilterReply.ACCEPT);
		} else {
			apiFilter.setOnHigherOrEqual(FilterReply.NEUTRAL);
		}
		apiFilter.setOnLower(FilterReply.DENY);
		MDCValueLevelPair api = new MDCValueLevelPair();
		api.setValue(contextId);
		api.setLevel(Level.DEBUG);

		apiFilter.addMDCValueLevelPair(api);
		apiFilter.start();
		turboFilters.add(apiFilter);

		// Second filter, keyed on clientIP: only listed addresses get DEBUG, and events from any
		// other address below ERROR are denied.
		if (!requestAddressFilter.isEmpty()) {
			DynamicThresholdFilter ipFilter = new DynamicThresholdFilter();
			ipFilter.setContext(rootLogger.getLoggerContext());
			ipFilter.setKey("clientIP");
			ipFilter.setDefaultThreshold(Level.ERROR);
			ipFilter.setOnHigherOrEqual(FilterReply.ACCEPT);
			ipFilter.setOnLower(FilterReply.DENY);

			for (String ip: requestAddressFilter) {
				MDCValueLevelPair cond = new MDCValueLevelPair();
				cond.setValue(ip);
				cond.setLevel(Level.DEBUG);
				ipFilter.addMDCValueLevelPair(cond);
			}
			ipFilter.start();
			turboFilters.add(ipFilter);
		}
	}

	/**
	 * Adds logger with 'important' MDC context to Dynamic Threshold filter.
	 * <p>
	 * 'important' context value allows log entries at level INFO statements to pass
	 * Dynamic Threshold filter.
	 * @param filter - filter to add this condition
	 */
	private void addImportantContext(DynamicThresholdFilter filter) {
		MDCValueLevelPair important = new MDCValueLevelPair();
		important.setValue("important");
		important.setLevel(Level.INFO);

		filter.addMDCValueLevelPair(important);
	}

	/**
	 * configures dynamic threshold filter passing all client API related log messages.
	 * <p>
	 * @param turboFilters - current list of filters
	 */
	public void configureClientTurboFilter(TurboFilterList turboFilters) {
		// Same scheme as configureAPITurboFilter, using app-context "client" and
		// clientAddressFilter.
		DynamicThresholdFilter commFilter = new DynamicThresholdFilter();
		log.info("enabling CLIENT log filter (" + Multivalue.make(clientAddressFilter, ',') + ")");
		commFilter.setContext(rootLogger.getLoggerContext());
		commFilter.setKey("app-context");
		commFilter.setDefaultThreshold(Level.ERROR);
		if (clientAddressFilter.isEmpty()) {
			commFilter.setOnHigherOrEqual(FilterReply.ACCEPT);
		} else {
			commFilter.setOnHigherOrEqual(FilterReply.NEUTRAL);
		}
		commFilter.setOnLower(FilterReply.DENY);
		MDCValueLevelPair client = new MDCValueLevelPair();
		client.setValue("client");
		client.setLevel(Level.DEBUG);

		commFilter.addMDCValueLevelPair(client);
		commFilter.start();
		turboFilters.add(commFilter);

		if (!clientAddressFilter.isEmpty()) {
			DynamicThresholdFilter ipFilter = new DynamicThresholdFilter();
			ipFilter.setContext(rootLogger.getLoggerContext());
			ipFilter.setKey("clientIP");
			ipFilter.setDefaultThreshold(Level.ERROR);
			ipFilter.setOnHigherOrEqual(FilterReply.ACCEPT);
			ipFilter.setOnLower(FilterReply.DENY);

			for (String ip: clientAddressFilter) {
				MDCValueLevelPair cond = new MDCValueLevelPair();
				cond.setValue(ip);
				cond.setLevel(Level.DEBUG);
				ipFilter.addMDCValueLevelPair(cond);
			}
			ipFilter.start();
			turboFilters.add(ipFilter);
		}
	}

	/**
	 * Order matters: the address lists must be filled before setDiagnosticLogMode reads them. Old
	 * syslog appenders are detached before new ones are added, so a reconfiguration does not
	 * duplicate them.
	 */
	public void configure(ConfigSection section, List<ConfigSection> syslogInstances) {
		String mode = section.get("diagnosticLogMode");
		displayLines = section.getInt("diagnosticLogDisplayLines");

		try {
			configureClientAddressList(section);
			configureRequestAddressList(section);

			detachSyslogAppenders(rootLogger);
			detachSyslogAppenders((Logger) AuditLog.logger);
			if (syslogInstances != null) {
				for (ConfigSection syslogInstance: syslogInstances) {
					addSyslogTarget(syslogInstance);
				}
			}
			// An unknown mode name throws IllegalArgumentException, which is caught below. By then
			// the syslog targets are already replaced, but the levels and filters stay as before.
			setDiagnosticLogMode(DiagnosticLogMode.valueOf(mode));
		} catch (Exception e) {
			// Any failure only gets logged. The remaining steps of the try block are skipped.
			log.error("Error setting logging configuration: " + e.getMessage());
		}
	}

	private void configureRequestAddressList(ConfigSection section) {
		// Cleared first so addresses removed from the configuration stop applying. A missing key
		// leaves the list empty, which means no IP restriction.
		requestAddressFilter.clear();
		List<String> requestIpList = section.getValues("diagnosticLogSourceIP");
		if (requestIpList != null) {
			requestAddressFilter.addAll(requestIpList);
		}
	}

	private void configureClientAddressList(ConfigSection section) {
		clientAddressFilter.clear();
		List<String> ipList = section.getValues("diagnosticLogClientIP");
		if (ipList != null) {
			clientAddressFilter.addAll(ipList);
		}
	}

	/**
	 * detach appenders writing log messages to syslog.
	 * <p>
	 * specified logger can have several appenders associated with it. in our case we
	 * can have ConsoleAppender and RollingFileAppender (logging to file). hence there
	 * is no need for detaching all appenders. this method detaches only appenders that
	 * direct their messages to syslog appender.
	 */
	@SuppressWarnings("unchecked")
	private void detachSyslogAppenders(Logger logger) {
		Iterator<Appender<ILoggingEvent>> it = logger.iteratorForAppenders();
		while (it.hasNext()) {
			Appender<ILoggingEvent> appender = it.next();
			// Only appenders named by addSyslogTarget carry the "syslog_" prefix. Console and file
			// appenders stay attached.
			if (appender.getName().startsWith("syslog_")) {
				logger.detachAppender(appender.getName());
				appender.stop();
			}
		}
	}

	/**
	 * creates and configures syslog appender instance forwarding kshield log events to syslog.
	 * <p>
	 * @param section - sub-section with syslog configuration
	 */
	private void addSyslogTarget(ConfigSection section) {
		// All keys are read even for disabled instances.
		boolean enabled = section.getBoolean("syslogEnabled");
		String syslogHost = section.get("syslogHost");
		int syslogPort = section.getInt("syslogPort");
		String facility = section.get("syslogFacility");
		String level = section.get("syslogLevelThreshold");
		boolean auditLog = section.getBoolean("syslogAuditLog");

		if (enabled) {
			if (log.isDebugEnabled()) log.debug("adding syslog target '" + section.getInstanceID() + "'");

			SyslogAppender sla = makeSyslogAppender();
			sla.setName("syslog_" + section.getInstanceID());
			sla.setContext(rootLogger.getLoggerContext());
			sla.setSyslogHost(syslogHost);
			sla.setPort(syslogPort);
			sla.setFacility(facility);

			// Audit targets get no ThresholdFilter and attach to AuditLog.logger. Diagnostic
			// targets attach to the root logger with the configured level threshold.
			if (auditLog) {
				AuditLogFormat auditLogFormat = AuditLogFormat.valueOf(section.get("syslogAuditLogFormat"));
				if (log.isDebugEnabled()) log.debug("setting '" + auditLogFormat + "' audit record formatter");
				if (auditLogFormat == AuditLogFormat.CEF) {
					sla.setSuffixPattern("[kshield-audit] %auditRecordCEF");
				} else {
					sla.setSuffixPattern("[kshield-audit] %auditRecordCSV");
				}
			} else {
				// add basic minimal logs threshold filter
				ThresholdFilter tsf = new ThresholdFilter();
				tsf.setName("thresholdFilter");
				tsf.setLevel(level);
				tsf.start();
				sla.addFilter(tsf);
				if (log.isDebugEnabled()) log.debug("setting diagnostic syslog record formatter");
				sla.setSuffixPattern("[kshield] %logger{0} %level %msg %ex{short}");
			}
			// The status manager is shared by the logger context. Clearing it means the list
			// checked below holds only statuses from this start.
			sla.getStatusManager().clear();
			sla.start();

			// if syslog appender did not start successfully, log failure details
			if (sla.isStarted()) {
				// An appender that failed to start is never attached. Only its WARN or higher
				// statuses are reported.
				if (auditLog) {
					((Logger) AuditLog.logger).addAppender(sla);
				} else {
					rootLogger.addAppender(sla);
				}
			} else {
				List<ch.qos.logback.core.status.Status> statusList = sla.getStatusManager().getCopyOfStatusList();
				for (ch.qos.logback.core.status.Status status : statusList) {
					if (status.getLevel() >= ch.qos.logback.core.status.Status.WARN) {
						logStatusMessage(section.getInstanceID(), status);
					}
				}
			}
		}
	}

	/**
	 * this subclass of Logback's SyslogAppender adds customized PatternLayout configuration.
	 * <p>
	 * @return custom SyslogAppender instance
	 */
	private SyslogAppender makeSyslogAppender() {
		return new SyslogAppender() {

			@Override
			public Layout<ILoggingEvent> buildLayout() {
				Layout<ILoggingEvent> layout = super.buildLayout();
				// PatternLayout resolves conversion words when it starts. The custom words must be
				// registered and the layout restarted, or %auditRecordCSV and %auditRecordCEF
				// would not be recognised.
				layout.stop();

				((PatternLayout) layout).getInstanceConverterMap()
					.put("auditRecordCSV", AuditRecordCSVConverter.class.getName());
				((PatternLayout) layout).getInstanceConverterMap()
					.put("auditRecordCEF", AuditRecordCEFConverter.class.getName());
				layout.start();
				return layout;
			}
		};
	}

	/**
	 * logs status message about appender usage
	 * @param appenderName - name of the syslog appender instance
	 * @param status - status message
	 */
	private void logStatusMessage(String appenderName, ch.qos.logback.core.status.Status status) {
		StringBuilder msg = new StringBuilder(300);

		msg.append("Failed to initialize syslog appender '");
		msg.append(appenderName);

		Throwable ex = status.getThrowable();
		// For an unknown host only the host text is logged. The throwable is dropped so no stack
		// trace is printed.
		if (ex instanceof java.net.UnknownHostException) {
			msg.append("' - Unknown host: ");
			msg.append(ex.getMessage());
			ex = null;
		} else {
			if (ex != null) {
				msg.append("' - ");
				msg.append(status.getMessage());
				msg.append(" : ");
				msg.append(ex.getMessage());
			} else {
				msg.append("' - ");
				msg.append(status.getMessage());
			}
		}

		log.error(msg.toString(), ex);
	}

	/**
	 * reads kshield log file for the specified log file date.
	 * <p>
	 * @param cal - date to read log file for
	 * @param lines - collection to add read lines into
	 * @param filter - space separated keywords that every returned line must contain
	 * @param limit - max. number of lines to return (even if the log is longer)
	 * @return total number of lines in the log file
	 */
	public long readLog(Calendar cal, Collection<LogLine> lines, String filter, int limit) {
		String filePath = getLogFilePath(cal);
		long totalLines = 0;
		List<LogLine> tmpLines = new ArrayList<>(1000);
		File file = new File(filePath);

		// Falls back to the uncompressed name, e.g. "kshield.log.zip" becomes "kshield.log".
		if (!file.exists() && filePath.endsWith(".zip")) {
			filePath = filePath.substring(0, filePath.length() - 4);
			file = new File(filePath);
		}

		// A null filter throws NullPointerException. An empty filter, or repeated spaces, yields
		// "" tokens that every line contains, so "" matches all lines.
		String[] filterKeywords = filter.toLowerCase().split(" ");

		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"), 1024*1024)) {
			String line;

			while ((line = br.readLine()) != null) {
				LogLine ll = new LogLine(line);
				boolean add = true;
				// A line is kept only if every keyword occurs in at least one of its level, source
				// or message, compared case-insensitively.
				for (String word: filterKeywords) {
					add &= (ll.getLevel().toLowerCase().contains(word) ||
							ll.getSrc().toLowerCase().contains(word) ||
							ll.getMsg().toLowerCase().contains(word));
				}
				if (add) {
					tmpLines.add(ll);
				}
				// Counts every line read, matched or not. It stays 0 when the file cannot be
				// opened.
				totalLines++;
			}
		} catch (FileNotFoundException e) {
			// Read errors are returned as log lines rather than thrown.
			tmpLines.add(new LogLine("ERROR", "log file '" + file.getName() + "' not found!"));
		} catch (IOException e) {
			tmpLines.add(new LogLine("ERROR", "error reading log file '" + file.getName() + "' :" + e.getMessage() + "!"));
		}

		// Above the limit, only lines from the end of the file are kept.
		if (tmpLines.size() > limit) {
			tmpLines.add(new LogLine("WARN", "log too long => showing last " + limit + " lines"));
			tmpLines = tmpLines.subList(tmpLines.size()-limit, tmpLines.size());
		}
		lines.addAll(tmpLines);
		return totalLines;
	}

	/**
	 * calculates log file path from logback LOGFILE appender pattern by replacing
	 * %d{} token by the date of relevant log to inspect.
	 * @param cal - date of log to inspect
	 * @return computed filepath string for the specified log date
	 */
	public String getLogFilePath(Calendar cal) {
		// Fills the date token of the LOGFILE rolling pattern with the given date.
		String filePath = fileNamePattern.convert(cal.getTime());
		return filePath;
	}

	/**
	 * @param cal - date of log to inspect
	 * @return name of generated log file name for the specified log date
	 */
	public String getLogFilename(Calendar cal) {
		return new java.io.File(getLogFilePath(cal)).getName();
	}

	/**
	 * @return max. number of log lines to display
	 */
	public int getDisplayLines() {
		return displayLines;
	}
}
