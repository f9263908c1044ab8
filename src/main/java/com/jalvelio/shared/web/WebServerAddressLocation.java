/*
 * Gives the path of the web server address JSON file; local() places it in the working directory.
 */
package com.jalvelio.shared.web;

import java.nio.file.Path;
import java.nio.file.Paths;

public interface WebServerAddressLocation {
    String WEB_SERVER_ADDRESS_FILE = "webserver.json";

    Path getPath();

    static WebServerAddressLocation local() {
        return () -> Paths.get(".").resolve(WEB_SERVER_ADDRESS_FILE);
    }

}
