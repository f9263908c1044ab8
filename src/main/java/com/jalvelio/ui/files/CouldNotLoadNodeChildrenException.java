package com.jalvelio.ui.files;

/**
 * The service did not return a folder's children.
 */
class CouldNotLoadNodeChildrenException extends RuntimeException {
}
