package com.jalvelio.dto.orarman;

/**
 * How RMAN names the database it connects to.
 */
public enum OracleRmanConnectionType {
    SID, SERVICE_NAME
}
