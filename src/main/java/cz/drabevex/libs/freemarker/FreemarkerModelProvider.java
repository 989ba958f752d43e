package cz.drabevex.libs.freemarker;

import freemarker.template.SimpleHash;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Puts the data of one page or resource into the Freemarker model of a request.
 */
public interface FreemarkerModelProvider {

	void provide(Request request, Response response, SimpleHash model);
}
