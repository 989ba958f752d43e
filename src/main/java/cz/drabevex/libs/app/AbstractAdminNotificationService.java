package cz.drabevex.libs.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Notifications for the administrator: the kept ones by key, and messages sent to the
 * administrator.
 */
public abstract class AbstractAdminNotificationService {

    protected final Map<String, String> adminNotifications = new ConcurrentHashMap<>();

    public abstract void sendAdminMessage(String subjectText, String bodyText);
}
