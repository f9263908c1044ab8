/*
 * Unchecked VSS failure with a message only, distinct in type from VssException.
 */
package com.jalvelio.vss;

public class VssUnsupportedFeatureException extends GeneralVssException {
    public VssUnsupportedFeatureException(String message) {
        super(message);
    }
}
