/*
 * Starts the embedded server on the loopback address at port 389 without SSL, then lists the users
 * under ou=users and prints how many were found.
 */
package cz.drabevex.apacheds;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.util.List;

import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class Test {

	private Test() {
	}
	
	
	
	public static void main(String[] args) {
		initLogging();
		ApacheDS ds = new ApacheDS("d:/dev/dstest", "127.0.0.1", 389, null, 0, null, null); 
		try {
			ds.start();
			List<User> users = ApacheDSUtils.getUsers(ds.getAdminSession(), "ou=users", "u");
			System.out.println("found " + users.size() + " user(s)");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Sets the root logger to WARN and the cz.drabevex package to INFO, so the server's own
	 * startup messages still appear.
	 */
	private static void initLogging() {
		Logger logger = (Logger)LoggerFactory.getLogger("ROOT");
		Logger tdpLogger = (Logger)LoggerFactory.getLogger("cz.drabevex");
		logger.setLevel(Level.WARN);
		tdpLogger.setLevel(Level.INFO);
	}
	
	
}
