package com.talrotro.linux.system;

import java.io.IOException;

/**
 * The file system does not support the operation (EOPNOTSUPP, ENOTTY).
 */
public class OperationNotSupportedException extends IOException {
    public OperationNotSupportedException(String message) {
        super(message);
    }
}
