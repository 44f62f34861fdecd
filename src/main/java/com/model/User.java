/*
 * Holds one account's id, name, token, cookie and passcode, with identity resting on the id alone.
 */
package com.model;

/**
 * An account reported by the page. Two users are equal when their ids are.
 */
public class User {
    private String id;
    private String name;
    private String token;
    private String cookie;
    /**
     * The tests read it back as a digit string such as 1234.
     */
    private String passcode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    @Override
    public boolean equals(Object o) {
        // A user without an id equals no other user, not even itself, so such users never match in
        // lists or sets.
        return o instanceof User && id != null && id.equals(((User) o).id);
    }

    @Override
    public int hashCode() {
        // Zero for a missing id keeps hashCode consistent with equals.
        return id == null ? 0 : id.hashCode();
    }
}
