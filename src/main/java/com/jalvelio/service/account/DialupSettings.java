/*
 * A value of a dial-up connection name, user name and password. Equality and hash code compare all
 * three fields and allow nulls, so two instances built from the same stored values are equal.
 */
package com.jalvelio.service.account;

import java.util.Objects;

/**
 * The dial-up connection used to reach the storage platform, and its login.
 */
public class DialupSettings {
    private final String connection;
    private final String username;
    private final String password;

    /**
     * Any field may be null, since ConnectionSettings passes raw property values here.
     */
    public DialupSettings(String connection, String username, String password) {
        this.connection = connection;
        this.username = username;
        this.password = password;
    }

    public String getConnection() {
        return connection;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also rejects null and admits subclasses.
        if (!(o instanceof DialupSettings)) {
            return false;
        }
        DialupSettings other = (DialupSettings) o;
        return Objects.equals(connection, other.connection) && Objects.equals(username, other.username)
                && Objects.equals(password, other.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connection, username, password);
    }
}
