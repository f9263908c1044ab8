/*
 * The HTTP verbs a route takes; RestRouter maps each by lowercased name.
 */
package com.talrotro.agent.datastore.rest;

public enum RequestMethod {
    GET,
    POST,
    PUT,
    DELETE
}
