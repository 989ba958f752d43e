package cz.drabevex.libs.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The instance ID of one instance of the templates that share an instance group with the given
 * template (see Config.getGroupInstances).
 */
public class SectionGroupInstances extends SectionInstances {

	private final Config config;

	public SectionGroupInstances(Config config, String templateKey, boolean showDisplayNames) {
		super(config, templateKey, showDisplayNames);
		this.config = config;
	}

	@Override
	public List<String> getOptions() {
		List<String> ret = new ArrayList<>();
		for (ConfigSection cs : config.getGroupInstances(getTemplateKey())) {
			ret.add(cs.getInstanceID());
		}
		return ret;
	}
}
