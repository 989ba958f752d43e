/*
 * Holds one SAML attribute: its Name, its NameFormat and an ordered list of values, filled one by
 * one through addValue while an assertion is parsed.
 */
package cz.drabevex.sso.saml;

import java.util.ArrayList;
import java.util.List;

public class SAMLAttribute {
	
	private final String name;
	private final String nameFormat;
	private final List<String> values = new ArrayList<>();
	
	public SAMLAttribute(String name, String nameFormat) {
		super();
		this.name = name;
		this.nameFormat = nameFormat;
	}
	
	public String getName() {
		return name;
	}
	
	public String getNameFormat() {
		return nameFormat;
	}
	
	public List<String> getValues() {
		return values;
	}
	
	public void addValue(String value) {
		values.add(value);
	}
	
	/**
	 * Returns the first added value, or defaultValue when none was added.
	 */
	public String getFirstValue(String defaultValue) {
		if(values.size() > 0) {
			return values.get(0);
		}
		return defaultValue;
	}

}
