package cz.drabevex.logging.audit;

import ch.qos.logback.classic.Level;

import cz.drabevex.libs.config.Multivalue;

/**
 * Styl strukturovaného logováního pro FW KSHIELD sestává z prefixu
 * ,z kterého se určí jaký typ události nastal - v takovém případě
 * následují další specifické atributy tohoto auditního logu. Prefix
 * obsahuje delimetované atributy:
 * <ol>
 * <li>TYP (kategorie) akce - AUTH,TOKEN,CERT,JWT,API,SAML.....
 * <li>IP adresa klienta - kdo akci provedl
 * <li>Identita uživatele kdo operaci provedl
 * <li>Akce - sloveso - CREATE, ...
 * </ol>
 * Následují specifické atributy pro konkrétní typ audit recordu
 *
 * @see AuditRecordBase#beginCEF(Level)
 */
public abstract class AuditRecordBase implements AuditRecord {
	private static final int CEF_LENGTH_GUESS = 300;

	private static final int CSV_LENGTH_GUESS = 300;

	final String ip;

	final String user;

	public AuditRecordBase(String ip, String user) {
		super();
		this.ip = ip;
		// A null user is stored as an empty string, so the writers never see null for it. The IP
		// is kept as given.
		this.user = user != null ? user : "";
	}

	/**
	 * Writes the CEF header, then src, suser and act, each followed by a space. Subclasses append
	 * their own pairs right after. The event class id equals getId(), e.g. TOKEN.ADDED.
	 */
	public StringBuilder beginCEF(Level level) {
		StringBuilder sb = new StringBuilder(CEF_LENGTH_GUESS);
		CEF.formatHeader(level, getFacility() + "." + getAction(), getName(), sb);
		CEF.formatField("src", ip, sb);
		sb.append(' ');
		CEF.formatField("suser", user, sb);
		sb.append(' ');
		CEF.formatField("act", getAction(), sb);
		sb.append(' ');
		return sb;
	}

	/**
	 * Writes the shared prefix facility,ip,user,action with a trailing comma. The parse methods
	 * read the columns back in this order, and AuditLogLine reads the facility first.
	 */
	public StringBuilder beginCSV(Level level) {
		StringBuilder sb = new StringBuilder(CSV_LENGTH_GUESS);
		sb.append(Multivalue.escapeValue(getFacility()));
		sb.append(',');
		sb.append(Multivalue.escapeValue(ip));
		sb.append(',');
		sb.append(Multivalue.escapeValue(user));
		sb.append(',');
		sb.append(Multivalue.escapeValue(getAction()));
		sb.append(',');
		return sb;
	}

	@Override
	public String getId() {
		return getFacility() + "." + getAction();
	}

	@Override
	public String getIp() {
		return ip;
	}

	@Override
	public String getUser() {
		return user;
	}

}
