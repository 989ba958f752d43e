/*
 * Layers a per-request SimpleHash over an optional parent hash model. Lookups try the local
 * entries first and fall back to the parent, so a local entry hides a parent entry with the same
 * key. Callers fill the local hash through put or getModel before rendering.
 */
package cz.drabevex.libs.freemarker;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.SimpleHash;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

/**
 * Model of one request: its own entries first, then those of the application-wide parent model.
 */
public class CompositeTemplateModel implements TemplateHashModel {

	private final TemplateHashModel parent;

	private final SimpleHash model = new SimpleHash(new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_32).build());

	public CompositeTemplateModel(TemplateHashModel parent) {
		this.parent = parent;
	}

	public SimpleHash getModel() {
		return model;
	}

	public void put(String key, Object value) {
		model.put(key, value);
	}

	@Override
	public TemplateModel get(String key) throws TemplateModelException {
		TemplateModel ret = model.get(key);
		// A null parent is allowed, and then only local entries are found.
		if (ret == null && parent != null) {
			ret = parent.get(key);
		}
		return ret;
	}

	@Override
	public boolean isEmpty() throws TemplateModelException {
		// Empty only when both layers are empty, with a null parent counting as empty.
		return model.isEmpty() && (parent == null || parent.isEmpty());
	}
}
