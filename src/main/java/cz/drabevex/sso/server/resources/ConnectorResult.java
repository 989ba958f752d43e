/*
 * Holds the outcome of one connector search: its type, name, the query run, the number of users
 * found and the gathered messages. It has no logic beyond getters and setters; unset fields stay
 * null and users stays 0.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.app.Message;

import java.util.List;

/**
 * Result of a user search in one directory connector.
 */
public class ConnectorResult {

    private String type;
    private String name;
    private String query;
    /**
     * A count of users, not the user records themselves.
     */
    private int users;
    private List<Message> messages;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getUsers() {
        return users;
    }

    public void setUsers(int users) {
        this.users = users;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }
}
