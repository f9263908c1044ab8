package com.talrotro.network.uwp;

/**
 * How a connection is charged (Windows.Networking.Connectivity.NetworkCostType).
 */
public enum CostType {
    UNKNOWN,
    UNRESTRICTED,
    FIXED,
    VARIABLE
}
