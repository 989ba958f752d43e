package cz.drabevex.libs.app;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A status or validation message. The subject names what it is about (for example a
 * configuration key); the keys let it be found, merged and suppressed; t(...) names the
 * translation of the text for the user interface.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Message {

    public enum Severity {
        ERROR, WARNING, INFO, SUCCESS
    }

    private final Severity severity;
    private final int code;
    private final String subject;
    private final String message;
    private final Set<String> keys = new LinkedHashSet<>();
    private String tKey;
    private Object[] tArgs;

    public Message(Severity severity, int code, String subject, String message) {
        this.severity = severity;
        this.code = code;
        this.subject = subject;
        this.message = message;
    }

    public Message addKey(String key) {
        if (key != null) {
            keys.add(key);
        }
        return this;
    }

    public boolean hasKey(String key) {
        return keys.contains(key);
    }

    public Set<String> getKeys() {
        return keys;
    }

    public Message t(String key, Object... args) {
        this.tKey = key;
        this.tArgs = args.length == 0 ? null : args;
        return this;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }
}
