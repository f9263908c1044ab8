/*
 * String keys under which Windows-specific metadata is stored in an entry's extra map; each value
 * is the same text as its constant name.
 */
package com.jalvelio.disk;

public class ExtraDataKeys {

    public static final String WIN32_FILE_BASIC_INFO = "WIN32_FILE_BASIC_INFO";
    public static final String WIN32_REPARSE_POINT = "WIN32_REPARSE_POINT";
    public static final String WIN32_HARD_LINK_ID = "WIN32_HARD_LINK_ID";
    public static final String WIN32_SECURITY_DESCRIPTOR = "WIN32_SECURITY_DESCRIPTOR";
    public static final String WIN32_EA_DATA = "WIN32_EA_DATA";
    public static final String WIN32_OBJECT_ID = "WIN32_OBJECT_ID";

}
