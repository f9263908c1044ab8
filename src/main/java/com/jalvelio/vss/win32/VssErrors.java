/*
 * Turns a failed VSS HRESULT into a message. reason joins the name from the table with the
 * system's text for the code, format puts the call's message, the reason and the hex code into a
 * resource template, and resolveVSS wraps the result in a VssException. The class holds only
 * static members and cannot be instantiated.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VssException;
import com.google.common.collect.ImmutableMap;
import com.sun.jna.platform.win32.Kernel32Util;

import java.text.MessageFormat;
import java.util.Map;

/**
 * Explains the HRESULTs of VSS calls: the name of a known VSS error code with the system's message
 * for it.
 */
final class VssErrors {
    /**
     * Keyed by the HRESULT as a signed int, since hex literals above 0x7FFFFFFF are negative ints.
     * A code missing from the table simply has no name.
     */
    private static final Map<Integer, String> NAMES = ImmutableMap.<Integer, String>builder()
            .put(0x80042301, "VSS_E_BAD_STATE")
            .put(0x80042302, "VSS_E_UNEXPECTED")
            .put(0x80042304, "VSS_E_PROVIDER_NOT_REGISTERED")
            .put(0x80042306, "VSS_E_PROVIDER_VETO")
            .put(0x80042307, "VSS_E_PROVIDER_IN_USE")
            .put(0x80042308, "VSS_E_OBJECT_NOT_FOUND")
            .put(0x80042319, "VSS_E_WRITER_NOT_RESPONDING")
            .put(0x8004230C, "VSS_E_VOLUME_NOT_SUPPORTED")
            .put(0x8004230E, "VSS_E_VOLUME_NOT_SUPPORTED_BY_PROVIDER")
            .put(0x8004230F, "VSS_E_UNEXPECTED_PROVIDER_ERROR")
            .put(0x80042312, "VSS_E_MAXIMUM_NUMBER_OF_VOLUMES_REACHED")
            .put(0x80042313, "VSS_E_FLUSH_WRITES_TIMEOUT")
            .put(0x80042314, "VSS_E_HOLD_WRITES_TIMEOUT")
            .put(0x80042316, "VSS_E_SNAPSHOT_SET_IN_PROGRESS")
            .put(0x80042317, "VSS_E_MAXIMUM_NUMBER_OF_SNAPSHOTS_REACHED")
            .put(0x8004231F, "VSS_E_INSUFFICIENT_STORAGE")
            .put(0x800423F0, "VSS_E_WRITERERROR_INCONSISTENTSNAPSHOT")
            .put(0x800423F1, "VSS_E_WRITERERROR_OUTOFRESOURCES")
            .put(0x800423F2, "VSS_E_WRITERERROR_TIMEOUT")
            .put(0x800423F3, "VSS_E_WRITERERROR_RETRYABLE")
            .put(0x800423F4, "VSS_E_WRITERERROR_NONRETRYABLE")
            .build();

    private VssErrors() {
    }

    /**
     * The error code's VSS name, where known, and the system's message for it.
     */
    static String reason(StringResource strRes, int hr) {
        String message;
        try {
            // trim drops the line break that ends system messages. If the lookup throws, a
            // resource string stands in for the text.
            message = Kernel32Util.formatMessage(hr).trim();
        } catch (RuntimeException ex) {
            message = strRes.getString("vss.error.unknown");
        }
        String name = NAMES.get(hr);
        // A listed code with system text T gives "NAME: T", and an unlisted code gives just T.
        return name == null ? message : name + ": " + message;
    }

    static String format(StringResource strRes, String message, String reason, int hr) {
        // toHexString prints the unsigned two's-complement digits, so a negative HRESULT such as
        // 0x80042301 shows with all eight digits, upper-cased and prefixed with 0x.
        return MessageFormat.format(strRes.getString("vss.error.0.reason.1.code.2"), message, reason,
                                    "0x" + Integer.toHexString(hr).toUpperCase());
    }

    /**
     * The exception to throw when the VSS call described by message failed with hr.
     */
    static VssException resolveVSS(StringResource strRes, String message, int hr) {
        return new VssException(format(strRes, message, reason(strRes, hr), hr));
    }
}
