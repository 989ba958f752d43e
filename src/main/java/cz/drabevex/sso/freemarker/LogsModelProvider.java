/*
 * Lists the log files of the last thirty days for a FreeMarker template. The constructor reads the
 * file name pattern from the time-based rolling policy of the root logger's LOGFILE appender in
 * logback; provide then turns each of the past days into a file name through that pattern and
 * keeps those that exist on disk.
 */
package cz.drabevex.sso.freemarker;

import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.rolling.helper.FileNamePattern;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;

import freemarker.template.SimpleHash;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.restlet.Request;
import org.restlet.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogsModelProvider implements FreemarkerModelProvider {
	
	final static Logger log = LoggerFactory.getLogger(LogsModelProvider.class);
	
	/**
	 * Stays null when logback has no such appender or policy, which makes provide return an empty
	 * list.
	 */
	private FileNamePattern fileNamePattern;

	/**
	 * Constructor.
	 * 
	 */
	public LogsModelProvider() {
		ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
		RollingFileAppender appender = (RollingFileAppender) rootLogger.getAppender("LOGFILE");
		if (appender != null) {
			TimeBasedRollingPolicy policy = (TimeBasedRollingPolicy) appender.getRollingPolicy();
			if (policy != null) {
				fileNamePattern = new FileNamePattern(policy.getFileNamePattern(), policy.getContext());
			} else {
				log.error("No rolling policy defined under appender LOGFILE in logback.xml");
			}
		} else {
			log.error("No 'LOGFILE' appender defined in logback.xml");
		}
	}

	public void provide(Request request, Response response, SimpleHash model) {
		final int days = 30; 
		Calendar cal = Calendar.getInstance();
		ArrayList<String> logs = new ArrayList<String>(days);
		// no usable logback configuration: offer an empty list
		if (fileNamePattern == null) {
			model.put("logs", logs);
			return;
		}
		for (int i = days; i > 0; i--) {
			String fileName = fileNamePattern.convert(cal.getTime()); 
			File file = new File(fileName);
			// When the compressed name is absent, the same name without its four-character ".zip"
			// suffix is tried, e.g. "app.log.zip" then "app.log".
			if (!file.exists() && fileName.endsWith(".zip")) {
 				fileName = fileName.substring(0, fileName.length() - 4);
 				file = new File(fileName);
			}
			// Only the bare file name is kept, newest day first.
			if(file.exists()) logs.add(file.getName());
			cal.add(Calendar.HOUR, -24);
		}
		model.put("logs", logs);
	}
}
