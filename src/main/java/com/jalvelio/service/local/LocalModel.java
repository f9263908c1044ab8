/*
 * Declares an empty class with no fields or behaviour.
 */
package com.jalvelio.service.local;

public class LocalModel {
}
