/*
 * Mutable bean for a dial-up connection: the connection name, a user name and a password, all
 * plain strings that start as null.
 */
package com.jalvelio.dto.web;

public class Dialup {
    private String connection;
    private String username;
    private String password;

    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
