/*
 * Read view of a directory object: names, DNs and a type label.
 */
package cz.drabevex.apacheds;

public interface LDAPObject {
	
	public String getRdn();
	
	public String getDn();
	
	public String getName();

	public String getDisplayName();
	
	public String getObjectType();
}
