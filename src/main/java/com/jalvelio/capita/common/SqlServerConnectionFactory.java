package com.jalvelio.capita.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens JDBC connections to SQL Server through the Microsoft driver. With no user name the
 * connection uses Windows authentication of the service account.
 */
public class SqlServerConnectionFactory {
    static final String DRIVER_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    public Connection connect(ServerName server, String username, String password)
            throws SQLException, ClassNotFoundException {
        Class.forName(DRIVER_CLASS);
        Properties properties = new Properties();
        if (username == null || username.isEmpty()) {
            properties.setProperty("integratedSecurity", "true");
        } else {
            properties.setProperty("user", username);
            properties.setProperty("password", password == null ? "" : password);
        }
        // Local servers commonly run with self-signed certificates.
        properties.setProperty("trustServerCertificate", "true");
        return DriverManager.getConnection("jdbc:sqlserver://" + server.getName(), properties);
    }
}
