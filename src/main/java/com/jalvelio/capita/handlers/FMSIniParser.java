package com.jalvelio.capita.handlers;

/**
 * Parses FMSConnect.ini, the FMS connection file; it names its server and database with the same
 * keys as SIMS' connect.ini, so the SIMS parsing applies.
 */
public class FMSIniParser extends SIMSIniParser {
}
