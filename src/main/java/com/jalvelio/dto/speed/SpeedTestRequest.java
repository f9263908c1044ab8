/*
 * Carries the host, port, duration and optional logon of a speed test as an immutable value that
 * Jackson builds through the annotated constructor. hasCredentials is the only logic, and there is
 * no equals or toString.
 */
package com.jalvelio.dto.speed;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SpeedTestRequest {
    private final String hostName;
    private final int port;
    private final int duration;
    private final String userName;
    private final String password;

    @JsonCreator
    public SpeedTestRequest(@JsonProperty("hostName") String hostName,
                            @JsonProperty("port") int port,
                            @JsonProperty("duration") int duration,
                            @JsonProperty("userName") String userName,
                            @JsonProperty("password") String password) {
        this.hostName = hostName;
        this.port = port;
        this.duration = duration;
        this.userName = userName;
        this.password = password;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    public int getDuration() {
        return duration;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /** Whether the test logs on to the server, i.e. a user name was given. */
    public boolean hasCredentials() {
        // Only the user name decides: null or an empty string gives false, and a password given
        // without a user name is ignored here, so an empty userName with a password set still
        // returns false.
        return userName != null && !userName.isEmpty();
    }
}
