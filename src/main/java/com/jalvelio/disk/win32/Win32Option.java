package com.jalvelio.disk.win32;

/**
 * Options of a Win32 storage system: skip offline files, and scan network shares of different
 * servers (or every share) in parallel.
 */
enum Win32Option {
    SKIP_OFFLINE,
    NETWORK_SERVERS_PARALLEL,
    NETWORK_SHARES_PARALLEL
}
