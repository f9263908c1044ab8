/*
 * Runs a PowerShell script that asks WinRT for the internet connection profile and prints six
 * pipe-separated fields, then parses that line into a ConnectionProfile. A blank output means
 * Windows reports no internet profile and gives an empty result. A failure to run the shell, a
 * field count other than six, or an enum name that does not map are each thrown as
 * HostInfoException.
 */
package com.talrotro.network.uwp;

import com.jalvelio.common.shell.ShellProcessor;
import com.google.common.base.CaseFormat;
import com.google.common.base.Splitter;

import java.util.List;
import java.util.Optional;

/**
 * Reads the Windows internet connection profile (Windows.Networking.Connectivity) through the
 * PowerShell projection of the WinRT API.
 */
class ConnectionProfileReader {
    /**
     * Prints nothing when there is no internet profile; otherwise it prints one line in the order
     * name, connectivity level, cost type, roaming, approaching limit, over limit.
     */
    private static final String SCRIPT =
            "$p=[Windows.Networking.Connectivity.NetworkInformation,Windows.Networking.Connectivity,ContentType=WindowsRuntime]"
            + "::GetInternetConnectionProfile(); if ($p -ne $null) { $c=$p.GetConnectionCost(); "
            + "'{0}|{1}|{2}|{3}|{4}|{5}' -f $p.ProfileName,$p.GetNetworkConnectivityLevel(),$c.NetworkCostType,"
            + "$c.Roaming,$c.ApproachingDataLimit,$c.OverDataLimit }";

    private final ShellProcessor shellProcessor;

    ConnectionProfileReader(ShellProcessor shellProcessor) {
        this.shellProcessor = shellProcessor;
    }

    /**
     * @return the profile of the connection to the internet, or empty when there is none
     * @throws HostInfoException if the profile cannot be read
     */
    Optional<ConnectionProfile> read() {
        String output;
        try {
            output = shellProcessor.process("[UWP]", "powershell.exe", "-NoProfile", "-NonInteractive", "-Command", SCRIPT).trim();
        } catch (ShellProcessor.ShellProcessException ex) {
            throw new HostInfoException("Could not read the internet connection profile", ex);
        }
        // Trimming first means an output of only whitespace or line breaks also counts as no
        // profile.
        if (output.isEmpty()) {
            return Optional.empty();
        }
        // Each field is trimmed, and empty fields are kept, so an empty profile name still leaves
        // six fields.
        List<String> fields = Splitter.on('|').trimResults().splitToList(output);
        if (fields.size() != 6) {
            throw new HostInfoException("Unexpected connection profile: " + output);
        }
        try {
            // PowerShell prints booleans as True or False, and parseBoolean ignores case, so True
            // becomes true and any other text becomes false. An unknown enum name makes valueOf
            // throw IllegalArgumentException, which is caught below.
            return Optional.of(new ConnectionProfile(fields.get(0),
                    NetworkConnectivityLevel.valueOf(constant(fields.get(1))),
                    CostType.valueOf(constant(fields.get(2))),
                    Boolean.parseBoolean(fields.get(3)),
                    Boolean.parseBoolean(fields.get(4)),
                    Boolean.parseBoolean(fields.get(5))));
        } catch (IllegalArgumentException ex) {
            throw new HostInfoException("Unexpected connection profile: " + output, ex);
        }
    }

    /** "InternetAccess" becomes "INTERNET_ACCESS". */
    private static String constant(String winRtName) {
        return CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, winRtName);
    }
}
