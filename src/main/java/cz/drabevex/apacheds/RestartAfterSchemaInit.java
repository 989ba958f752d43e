package cz.drabevex.apacheds;

public class RestartAfterSchemaInit extends Exception {
	private static final long serialVersionUID = -5662640032741832926L;
	// nothing - just signal for restart
}
