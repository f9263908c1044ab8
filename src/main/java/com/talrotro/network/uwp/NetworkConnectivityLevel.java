package com.talrotro.network.uwp;

/**
 * How far a connection reaches (Windows.Networking.Connectivity.NetworkConnectivityLevel).
 */
public enum NetworkConnectivityLevel {
    NONE,
    LOCAL_ACCESS,
    CONSTRAINED_INTERNET_ACCESS,
    INTERNET_ACCESS
}
