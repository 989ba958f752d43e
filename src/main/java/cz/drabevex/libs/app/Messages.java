package cz.drabevex.libs.app;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Messages gathered while a task runs, for the user interface and the validators. A message added
 * with a subject also carries the subject as its key.
 */
public class Messages {

    private final List<Message> messages = new CopyOnWriteArrayList<>();

    public Message add(Message m) {
        messages.add(m);
        return m;
    }

    public void add(Messages other) {
        messages.addAll(other.messages);
    }

    /**
     * Adds the other messages, each one also under the given key.
     */
    public void add(Messages other, String key) {
        for (Message m : other.messages) {
            add(m.addKey(key));
        }
    }

    public Message addError(String message) {
        return add(Message.Severity.ERROR, null, message);
    }

    public Message addError(String subject, String message) {
        return add(Message.Severity.ERROR, subject, message);
    }

    public Message addWarning(String message) {
        return add(Message.Severity.WARNING, null, message);
    }

    public Message addWarning(String subject, String message) {
        return add(Message.Severity.WARNING, subject, message);
    }

    public Message addInfo(String subject, String message) {
        return add(Message.Severity.INFO, subject, message);
    }

    public Message addSuccess(String message) {
        return add(Message.Severity.SUCCESS, null, message);
    }

    private Message add(Message.Severity severity, String subject, String message) {
        return add(new Message(severity, 0, subject, message).addKey(subject));
    }

    public boolean contains(Message.Severity severity) {
        return messages.stream().anyMatch(m -> m.getSeverity() == severity);
    }

    public boolean contains(Message.Severity severity, String key) {
        return messages.stream().anyMatch(m -> m.getSeverity() == severity && m.hasKey(key));
    }

    /**
     * Removes the messages that carry the key.
     */
    public void remove(String key) {
        messages.removeIf(m -> m.hasKey(key));
    }

    @JsonValue
    public List<Message> getMessages() {
        return messages;
    }
}
