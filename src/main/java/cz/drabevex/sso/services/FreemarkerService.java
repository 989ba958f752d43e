/*
 * Loads FreeMarker templates by name, with or without an explicit locale; a load failure surfaces
 * as an IOException.
 */
package cz.drabevex.sso.services;

import freemarker.template.Template;

import java.io.IOException;
import java.util.Locale;

public interface FreemarkerService {
	
	public Template getTemplate(String templateName) throws IOException;
	
	public Template getTemplate(String templateName, Locale locale) throws IOException;

}
