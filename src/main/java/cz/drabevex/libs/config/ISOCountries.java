/*
 * Supplies the form's options for a country value as every two-letter code that the JVM's Locale
 * lists, under the type name country.
 */
package cz.drabevex.libs.config;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A two-letter ISO 3166 country code.
 */
public class ISOCountries extends ValueType {

	@Override
	public List<String> getOptions() {
		return Arrays.asList(Locale.getISOCountries());
	}

	@Override
	public String getName() {
		return "country";
	}
}
