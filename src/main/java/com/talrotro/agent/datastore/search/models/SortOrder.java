/*
 * Sort direction; a request without an order is read as ASC.
 */
package com.talrotro.agent.datastore.search.models;

public enum SortOrder {
    ASC,
    DESC
}
