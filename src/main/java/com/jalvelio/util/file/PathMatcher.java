/*
 * Contract for testing whether a path string matches a pattern string.
 */
package com.jalvelio.util.file;

public interface PathMatcher {

    boolean match(String path, String pattern);

}
