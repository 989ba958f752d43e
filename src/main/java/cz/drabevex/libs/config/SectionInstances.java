package cz.drabevex.libs.config;

import java.util.List;

/**
 * The instance ID of one instance of a section template.
 */
public class SectionInstances extends ValueType {

	private final Config config;
	private final String templateKey;
	private final boolean showDisplayNames;

	/**
	 * @param showDisplayNames the form lists the instances under their displayName values
	 */
	public SectionInstances(Config config, String templateKey, boolean showDisplayNames) {
		this.config = config;
		this.templateKey = templateKey;
		this.showDisplayNames = showDisplayNames;
	}

	@Override
	public List<String> getOptions() {
		return config.getInstanceIDs(templateKey);
	}

	public String getTemplateKey() {
		return templateKey;
	}

	public boolean isShowDisplayNames() {
		return showDisplayNames;
	}

	@Override
	public String getName() {
		return "instance";
	}
}
