/*
 * Declares application lifecycle control (stop, restart with a recorded reason), saving and
 * reverting configuration, diagnostics and access to the alert and file-path services, on top of
 * the config, application and FreeMarker template-model contracts.
 */
package cz.drabevex.sso.services;

import cz.drabevex.libs.app.Application;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigValueException;

import freemarker.template.TemplateHashModel;

public interface KShieldApplicationInterface extends ConfigProvider, Application, TemplateHashModel {

	void stop(Exception e);

	boolean isStopping();

	void setRestartReason(Exception e);

	void restart();

	void saveNewConfig();

	void revertConfig() throws ConfigValueException;

	void diagnose(String message, Messages messages);

	void supressStatusMessage(String message, String diagnoser);

	AlertService getAlertService();

	FilePathProvider getFilePathProvider();

	String getLastModifiedStaticContent();

	boolean noAuthMethodsConfigured();

	void resetApacheDSDatabase(Messages messages);

}
