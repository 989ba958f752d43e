package cz.drabevex.libs.config;

/**
 * A value naming a file; the file itself is uploaded separately.
 */
public abstract class FileProvider extends ValueType {

	/**
	 * Whether the file of the given name was uploaded already.
	 */
	public abstract boolean exists(ConfigSection section, String fileName);

	@Override
	public String getName() {
		return "file";
	}
}
