package cz.drabevex.sso.services;

/**
 * Reprezentuje DN objektu v Directory Connectoru
 */
public final class ConnectorDn {
	private final String connectorId;
	private final String relativeDn;
	private final String dn;
	
	/**
	 * Vrati DN relativne vuci base dn
	 * @param baseDn base
	 * @param dn dn
	 * @return relativni
	 */
	public static String rdn(String baseDn, String dn) {
		// This assumes dn ends with "," plus baseDn. It cuts the base and the comma: baseDn "o=x"
		// with dn "cn=a,o=x" gives "cn=a".
		String rdn;
		if (baseDn.isEmpty()) {
			rdn = dn;
		}
		else if (dn.length() > baseDn.length()){
			rdn = dn.substring(0, dn.length() - baseDn.length() - 1);
		}
		else {
			// A dn no longer than the base, such as the base itself, gives an empty relative DN.
			rdn = "";
		}
		return rdn;
	}

	
	/**
	 * Vytvori ConnectorDn s relativnim DN spocitanym vuci base DN
	 * @param connectorId
	 * @param baseDn
	 * @param dn
	 * @return
	 */
	public static ConnectorDn withBaseDN(String connectorId, String baseDn, String dn) {
		return new ConnectorDn(connectorId, rdn(baseDn, dn), dn);
	}
	
	
	public ConnectorDn(String connectorId, String relativeDn, String dn) {
		super();
		this.connectorId = connectorId;
		this.relativeDn = relativeDn;
		this.dn = dn;
	}
	
	
	public ConnectorDn(DirectoryConnector connector, String dn) {
		this.connectorId = connector.getID();
		this.relativeDn = rdn(connector.getSearchBase(), dn);
		this.dn = dn;		
	}
	
	
	/**
	 * @return the connectorId
	 */
	public String getConnectorId() {
		return connectorId;
	}
	
	
	/**
	 * @return the dn
	 */
	public String getDn() {
		return dn;
	}
	
	
	public String getRelativeDn() {
		return relativeDn;
	}


	public String toString() {
		// An empty relative DN means the DN is the connector's search base itself.
		if (!relativeDn.isEmpty()) {
			return relativeDn + ",connector=" + connectorId;
		}
		else {
			return "connector=" + connectorId; 
		}
	}
	

	public int hashCode() {
		// The DN is uppercased so that DNs equal under equalsIgnoreCase hash alike; keep this in
		// step with equals.
		return connectorId.hashCode() * 92821 + dn.toUpperCase().hashCode();
	}
	
	
	public boolean equals(Object other) {
		boolean ret = false;
		
		if (other instanceof ConnectorDn) {
			// The connector id compares case-sensitively, while the DN ignores case.
			ret = ((ConnectorDn)other).getConnectorId().equals(connectorId) && ((ConnectorDn)other).getDn().equalsIgnoreCase(dn);
		}
		
		return ret;
	}
	
}
