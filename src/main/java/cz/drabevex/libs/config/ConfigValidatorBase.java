package cz.drabevex.libs.config;

/**
 * Base of the validators that check values against an outside system (directory servers, domain
 * controllers).
 */
public abstract class ConfigValidatorBase implements ConfigValidator {
}
