package cz.drabevex.libs.config;

/**
 * Vetoes the removal of a section instance by throwing.
 */
public interface ConfigRemoveValidator {

	void validate(Config config, ConfigSection section) throws ConfigInvalidException;
}
