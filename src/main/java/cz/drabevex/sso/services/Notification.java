/*
 * Immutable messages passed between threads, pairing a Type with a string argument: start and stop
 * carry an empty argument, while IP and GUID changes carry the new value. Equality and hashing use
 * both fields, so a fresh start() equals START.
 */
package cz.drabevex.sso.services;

/**
 * defines a notification that can be passed between threads
 */
public class Notification {
	public static enum Type {
		SERVICE_START,
		IP_CHANGE,
		GUID_CHANGE,
		SERVICE_STOP
	}

	public static final Notification START = start();
	public static final Notification STOP = stop();

	private final Type type;
	private final String arg;

	public static Notification start() {
		return new Notification(Type.SERVICE_START, "");
	}

	public static Notification stop() {
		return new Notification(Type.SERVICE_STOP, "");
	}

	public static Notification changeForIp(String ipAddr) {
		return new Notification(Type.IP_CHANGE, ipAddr);
	}

	public static Notification changeForGuid(String guid) {
		return new Notification(Type.GUID_CHANGE, guid);
	}

	private Notification(Type type, String arg) {
		this.type = type;
		this.arg = arg;
	}

	public Type getType() {
		return type;
	}

	public String getArg() {
		return arg;
	}

	@Override
	public int hashCode() {
		// Matches equals, which compares type and arg; arg must be non-null here and in equals.
		return type.hashCode() ^ arg.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		Notification other = (Notification) obj;
		if (type != other.type)
			return false;

		return arg.equals(other.arg);
	}

	@Override
	public String toString() {
		// Start and stop print only the type name, such as SERVICE_START; changes print the type,
		// a colon and the argument, such as GUID_CHANGE: followed by the GUID.
		switch (type) {
		case SERVICE_START:
		case SERVICE_STOP:
			return type.name();
		case IP_CHANGE:
			return "IP_CHANGE:"+arg;
		case GUID_CHANGE:
			return "GUID_CHANGE:"+arg;
		default:
			return "unknown:"+type.name()+":"+arg;
		}
	}
}
