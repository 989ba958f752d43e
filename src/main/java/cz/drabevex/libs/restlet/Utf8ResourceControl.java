/*
 * Loads .properties bundles by reading the resource through the class loader with a reader fixed
 * to UTF-8. Class-based bundles and any other format go through the standard control unchanged.
 */
package cz.drabevex.libs.restlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads .properties resource bundles as UTF-8.
 */
public class Utf8ResourceControl extends ResourceBundle.Control {

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		if (!"java.properties".equals(format)) {
			return super.newBundle(baseName, locale, format, loader, reload);
		}
		// For example, base name "messages" with locale cs_CZ gives "messages_cs_CZ.properties".
		String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
		URL url = loader.getResource(resourceName);
		if (url == null) {
			// Returning null lets the bundle lookup move on to the next candidate locale.
			return null;
		}
		URLConnection connection = url.openConnection();
		if (reload) {
			// On a reload, URL caching is turned off so that a changed file is read afresh.
			connection.setUseCaches(false);
		}
		// Both the stream and the reader are closed once the bundle has been built.
		try (InputStream in = connection.getInputStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return new PropertyResourceBundle(reader);
		}
	}
}
