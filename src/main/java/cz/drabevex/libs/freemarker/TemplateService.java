package cz.drabevex.libs.freemarker;

import freemarker.template.Configuration;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.IOException;

/**
 * Holds the application's Freemarker configuration, which reads the UTF-8 templates of one directory.
 */
public class TemplateService {

	private final Configuration config;

	public TemplateService(Configuration config) {
		this.config = config;
	}

	/**
	 * Throws IOException when the template directory cannot be used.
	 */
	public static Configuration createFreemarkerConfig(String templateDir) throws IOException {
		Configuration cfg = new Configuration(Configuration.VERSION_2_3_32);
		cfg.setDirectoryForTemplateLoading(new File(templateDir));
		cfg.setDefaultEncoding("UTF-8");
		cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
		return cfg;
	}
}
