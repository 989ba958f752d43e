/*
 * Static helpers shared by the certificate resources. getConfigRef reports whether any
 * "certificate" TreeSelect configuration value selects a given alias; deletion uses it directly,
 * and the restart alert uses it after an update. webFormtoConfig fills a form definition from a
 * URL-encoded web form one section at a time, and throwErrors turns the first error message into a
 * ConfigValueException. alertIfRestartIsNeeded adds at most one restart warning per referenced
 * alias.
 */
package cz.drabevex.sso.server.resources.cert;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.sso.config.ConfigRef;
import cz.drabevex.sso.config.ConfigUtils;
import cz.drabevex.sso.server.ver.AppInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.restlet.data.Form;

public final class CertificateResourceUtils {

    /**
     * Returns the first configuration reference to the given certificate alias, or null if it is not referenced.
     */
    public static ConfigRef getConfigRef(Config config, String alias) {
        return ConfigUtils.getFirstReference(config, "TreeSelect", "certificate", alias);
    }

    public static Config webFormtoConfig(Form wwwForm, Config form) throws ConfigValueFormatException, ConfigValueException {
        // valueMap is created once outside the loop, so values collected for earlier sections are
        // still in the map when later sections are built.
        Map<String, Object> valueMap = new TreeMap<>();
        for (ConfigSection cs : form.getSections()) {
            for (ConfigValue cv : cs.getValues()) {
                String key = cv.getKey();
                String val = wwwForm.getFirstValue(key);
                // Fields missing from the web form are left out of the map rather than stored as
                // null.
                if (val != null) {
                    valueMap.put(key, val);
                }
            }
            ConfigValues values = new ConfigValues(form, cs, valueMap);
            Messages msg = new Messages();
            // A section that fails validation goes to throwErrors, which throws on its first ERROR
            // message; a section that passes has its values set.
            if (!cs.validate(form, values, msg)) {
                throwErrors(msg);
            } else {
                cs.set(values, msg);
            }
        }
        return form;
    }

    /**
     * Only the first ERROR-severity message is thrown, so warnings and any later errors are
     * dropped; if no message has ERROR severity, nothing is thrown.
     */
    public static void throwErrors(Messages msgs) throws ConfigValueException {
        for (Message msg : msgs.getMessages()) {
            if (msg.getSeverity() == Message.Severity.ERROR) {
                String key = msg.getSubject();
                // When a message has no subject, its first key names the field; if it has no keys
                // either, an empty key is used.
                if (key == null) {
                    Iterator<String> it = msg.getKeys().iterator();
                    if (it.hasNext()) {
                        key = msg.getKeys().iterator().next();
                    } else {
                        key = "";
                    }
                }
                throw new ConfigValueException(key, msg.getMessage());
            }
        }
    }

    private CertificateResourceUtils() {

    }

    public static void alertIfRestartIsNeeded(String alias, Config config, Messages alerts) {
        ConfigRef cref = getConfigRef(config, alias);
        if (cref != null) {
            // The alias is appended directly to the key. For alias "web" the key is
            // "ca.cert.changedweb", so repeated changes to that alias add only one warning.
            String alertKey = "ca.cert.changed" + alias; //one alert per alias
            if (!alerts.contains(Message.Severity.WARNING, alertKey)) {
                // The alias is HTML-escaped because the warning contains a link and is rendered as
                // HTML.
                alerts.addWarning("Certificate '" + StringEscapeUtils.escapeHtml(alias) + "' referenced in configuration was modified, <a href=\"#config/restart\">restart</a> " + AppInfo.getDisplayName() + " to use it.").addKey(alertKey);
            }
        }
    }
}
