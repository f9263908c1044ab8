/*
 * Unchecked exception with no message, cause or fields, so callers can tell it apart only by its
 * type.
 */
package com.jalvelio.ui.orarman;

@SuppressWarnings("serial")
class CouldNotLoadChildrenException extends RuntimeException {}
