package com.jalvelio.dto.capita;

public enum CapitaModule {
    SIMS("SIMS", "SimsDump.exe"), FMS("FMS", "FmsDump.exe"), DISCOVER("Discover", "SimsDiscover.exe");

    private final String logMsg;
    private final String toolName;

    CapitaModule(String logMsg, String toolName) {
        this.logMsg = logMsg;
        this.toolName = toolName;
    }

    /** The module's name in log messages. */
    public String getLogMsg() {
        return logMsg;
    }

    /** The file name of the module's tool under its attach folder. */
    public String getToolName() {
        return toolName;
    }
}
