package cz.drabevex.sso.services;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSchema;

import cz.drabevex.libs.util.Hex;
import cz.drabevex.libs.ldap.LDAPValueSyntax;
import cz.drabevex.libs.util.Base64;

import java.util.Map;

/**
 * POJO reprezentujici mapovani atributu do JSONu jako alias
 */
public class AttributeAlias {
	/**
	 * Key under which map() stores the result in the value map.
	 */
	private String alias;
	private String attribute;
	/**
	 * Without configuration, values are converted by the attribute's LDAP syntax and multivalued
	 * attributes are kept as arrays.
	 */
	private AliasFormat aliasFormat = AliasFormat.DEFAULT;
	private AliasMapping aliasMapping = AliasMapping.IDENTITY;
	/**
	 * String.matches needs the whole value to match, so this empty default matches only empty
	 * values.
	 */
	private String mappingRegex = "";
	/**
	 * The prefix and postfix are applied only when these flags are set.
	 */
	private boolean addPrefix = false;
	private boolean addPostfix = false;
	private String aliasPrefix;
	private String aliasPostfix;
	


	public AttributeAlias() {
	}



	public AttributeAlias(String alias, String attribute) {
		this.alias= alias;
		this.attribute = attribute;
	}



	/**
	 * Getter pro alias
	 * @return alias
	 */
	public String getAlias() {
		return alias;
	}

	
	/**
	 * Getter pro atribut alias
	 * @return atribut alias
	 */
	public String getAttribute() {
		return attribute;
	}

	
	/**
	 * Namapovani LDAP atributu s hodnotou a syntaxi na hodnotu ve value mape
	 * @param attr namapovavny atribut
	 * @param attrSchema schema namapovavaneho atributu
	 * @param attrSyntax syntaxe namapovavaneho atributu
	 * @param valueMap mapa hodnot
	 */
	public void map(
		LDAPAttribute attr, 
		LDAPAttributeSchema attrSchema, 
		LDAPValueSyntax attrSyntax, 
		Map<String, Object> valueMap) 
	{
		// The schema decides the shape of the result, not how many values the attribute holds.
		if (attrSchema.isSingleValued()) {
			// single-valued atribut mapujeme na string podle nastaveneho formatu
			byte[] binVal = attr.getByteValue();
			
			String value = fix(toString(attrSyntax, binVal));
			
			valueMap.put(alias, value);
		}
		else {
			// multivalued hodnota
			byte[][] binVals = attr.getByteValueArray();
			
			// IDENTITY stores a String[] under the alias; every other mode stores a single String,
			// so readers of the map must handle both types.
			if (AliasMapping.IDENTITY == aliasMapping) {
				// namapovat bez zmeny
				String[] vals = new String[binVals.length];
				for (int i = 0; i < binVals.length; i++) {
					vals[i] = fix(toString(attrSyntax, binVals[i]));
				}				
				
				valueMap.put(alias, vals);
			}
			else {
				// vybrat konkretni hodnotu podle nastaveni aliasMapping
				String val = fix(findValue(binVals, attrSyntax));
				// A failed lookup leaves the key absent rather than mapping it to null.
				if (val != null) valueMap.put(alias, val);
			}
		}
		
	}

	
	/**
	 * Prida k hodnote nastaveny prefix a/nebo postfix
	 */
	private String fix(String string) {
		// Null passes through, so a failed lookup in findValue stays null after fixing.
		if (string == null) return null;
		// With prefix "a-" and postfix "-z", "x" becomes "a-x-z".
		if (addPrefix && addPostfix) return aliasPrefix + string + aliasPostfix;
		if (addPrefix) return aliasPrefix + string;
		if (addPostfix) return string + aliasPostfix;
		return string;
	}



	/**
	 * Namapovani JSON atributu 
	 * @param attrObj namapovavny atribut
	 * @param valueMap mapa hodnot
	 */
	public void map(Object attrObj, Map<String, Object> valueMap) {
		// Only String[] and String are handled; any other object, including null, leaves the map
		// unchanged.
		if (attrObj instanceof String[]) {			
			// multivalued hodnota
			if (AliasMapping.IDENTITY == aliasMapping) {
				// namapovat bez zmeny
				String[] vals = (String[])attrObj;
				// With no prefix or postfix, the caller's array instance is stored as is, without
				// a copy.
				if (!addPrefix && !addPostfix) {
					valueMap.put(alias, vals);
				}
				else {
					String[] newVals = new String[vals.length];
					for (int i = 0; i < vals.length; i++) {
						newVals[i] = fix(vals[i]);
					}
					valueMap.put(alias, newVals);					
				}
			}
			else {
				// vybrat konkretni hodnotu podle nastaveni aliasMapping
				String[] vals = (String[])attrObj;
				String val = fix(findValue(vals));
				if (val != null) valueMap.put(alias, val);
			}
		}
		else if (attrObj instanceof String) {			
			String value = fix((String)attrObj);
			valueMap.put(alias, value);
		}
	}

	
	/**
	 * Konverze bytoveho pole na hodnotu podle nastaveni syntaxe
	 * @param attrSyntax syntaxe
	 * @param binVal bytove pole s hodnotou
	 * @return hodnota
	 */
	private String toString(LDAPValueSyntax attrSyntax, byte[] binVal) {
		String ret;
		// Only DEFAULT depends on the attribute syntax; the other formats encode the raw bytes.
		switch(aliasFormat) {
		case BASE64:
			ret = Base64.encodeBytes(binVal);
			break;
		case HEX:
			ret = Hex.encode(binVal);
			break;
		case HEX_COL:
			ret = Hex.encode(binVal, ':');
			break;
		case HEX_UP:
			ret = Hex.encode(binVal).toUpperCase();
			break;
		case HEX_COL_UP:
			ret = Hex.encode(binVal, ':').toUpperCase();
			break;
		default:
			ret = attrSyntax.toString(binVal);
			break;
		}
		return ret;
	}



	/**
	 * Vybere hodnotu multivalued atributu podle nastaveni aliasMapping
	 * @param binVals pole atributu
	 * @param attrSyntax syntaxe
	 * @return hodnota nebo null
	 */
	private String findValue(byte[][] binVals, LDAPValueSyntax attrSyntax) {
		String ret = null;
		
		// FIRST and MATCHED_OR_FIRST read index 0, so they need at least one value; an empty array
		// throws ArrayIndexOutOfBoundsException.
		if (AliasMapping.FIRST == aliasMapping) {
			// vybrat prvni
			ret = toString(attrSyntax, binVals[0]);
		}
		else if (AliasMapping.MATCHED == aliasMapping){
			// vybrat podle regularniho vyrazu
			ret = findMatch(binVals, attrSyntax);
		}
		
		// A separate if rather than else-if, but the modes exclude each other. IDENTITY matches no
		// branch and yields null.
		if (AliasMapping.MATCHED_OR_FIRST == aliasMapping){
			ret = findMatch(binVals, attrSyntax);
			if (ret == null) ret = toString(attrSyntax, binVals[0]);
		}
		
		return ret;
	}
	
		
	/**
	 * Vybere hodnotu multivalued atributu podle nastaveni aliasMapping
	 * @param strVals atributy jako stringy
	 * @return hodnota nebo null
	 */
	private String findValue(String[] strVals) {
		String ret = null;
		
		if (AliasMapping.FIRST == aliasMapping) {
			// vybrat prvni
			ret = strVals[0];
		}
		else if (AliasMapping.MATCHED == aliasMapping){
			// vybrat podle regularniho vyrazu
			ret = findMatch(strVals);
		}
		
		// Same selection rules as the byte[][] overload, but applied to values that are already
		// strings.
		if (AliasMapping.MATCHED_OR_FIRST == aliasMapping){
			ret = findMatch(strVals);
			if (ret == null) ret = strVals[0];
		}
		
		return ret;
	}
	

	/**
	 * Vybere hodnotu dle regularniho vyrazu
	 * @param binVals pole s hodnotami atributu
	 * @param attrSyntax LDAP syntax atributu
	 * @return nalezena hodnota nebo null
	 */
	private String findMatch(byte[][] binVals, LDAPValueSyntax attrSyntax) {
		// Returns the first value in array order whose whole text matches mappingRegex; regex
		// "cn=.*" matches "cn=x" but not "x,cn=y".
		String ret = null;
		
		for (byte[] binVal : binVals) {
			String val = toString(attrSyntax, binVal);
			if (val.matches(mappingRegex)) {				
				ret = val;
				break;
			}
		}
		
		return ret;
	}


	/**
	 * Vybere hodnotu dle regularniho vyrazu
	 * @param strVals pole s hodnotami atributu
	 * @return nalezena hodnota nebo null
	 */
	private String findMatch(String[] strVals) {
		String ret = null;
		
		for (String val : strVals) {
			if (val.matches(mappingRegex)) {				
				ret = val;
				break;
			}
		}
		
		return ret;
	}


	// settery pro JSON
	
	public void setAlias(String alias) {
		this.alias = alias;
	}

	
	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	
	public String toString() {
		return alias + " = " + attribute;
	}



	public String getAliasMapping() {
		return aliasMapping.name();
	}



	/**
	 * Takes the enum constant name. An unknown name throws IllegalArgumentException from
	 * Enum.valueOf, and null throws NullPointerException.
	 */
	public void setAliasMapping(String aliasMapping) {
		this.aliasMapping = Enum.valueOf(AliasMapping.class, aliasMapping);
	}



	public String getMappingRegex() {
		return mappingRegex;
	}



	public void setMappingRegex(String mappingRegex) {
		this.mappingRegex = mappingRegex;
	}



	public AliasFormat getAliasFormat() {
		return aliasFormat;
	}



	public void setAliasFormat(AliasFormat aliasFormat) {
		this.aliasFormat = aliasFormat;
	}



	public boolean isAddPrefix() {
		return addPrefix;
	}



	public void setAddPrefix(boolean addPrefix) {
		this.addPrefix = addPrefix;
	}

	

	public boolean isAddPostfix() {
		return addPostfix;
	}



	public void setAddPostfix(boolean addPostfix) {
		this.addPostfix = addPostfix;
	}



	public String getAliasPrefix() {
		return aliasPrefix;
	}



	public void setAliasPrefix(String aliasPrefix) {
		this.aliasPrefix = aliasPrefix;
	}



	public String getAliasPostfix() {
		return aliasPostfix;
	}



	public void setAliasPostfix(String aliasPostfix) {
		this.aliasPostfix = aliasPostfix;
	}

	
}
