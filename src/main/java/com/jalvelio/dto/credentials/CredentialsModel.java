/*
 * Pairs a user name with a password for JSON exchange and masks the password whenever the object
 * is printed. The one-argument constructor yields the same type with the password left null.
 */
package com.jalvelio.dto.credentials;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class CredentialsModel {
    private final String username;
    private final String password;

    @JsonCreator
    public CredentialsModel(@JsonProperty("username") String username,
                            @JsonProperty("password") String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CredentialsModel that = (CredentialsModel) o;
        // A model without a password never equals one with the same user name and a password set.
        return Objects.equals(username, that.username) &&
                Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password);
    }

    @Override
    public String toString() {
        // The mask is fixed, so a null password and a set password print the same.
        return "CredentialsModel{" +
                "username=" + username +
                ", password=****" +
                '}';
    }

    /** Credentials with the user name alone, as sent back to clients that must not see the password. */
    public CredentialsModel(String username) {
        this(username, null);
    }
}
