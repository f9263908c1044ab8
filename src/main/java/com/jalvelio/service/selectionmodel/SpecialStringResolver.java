package com.jalvelio.service.selectionmodel;

/**
 * Turns a path written with special names, such as a volume's GUID name, into the full path.
 */
@FunctionalInterface
public interface SpecialStringResolver {
    String resolve(String path);
}
