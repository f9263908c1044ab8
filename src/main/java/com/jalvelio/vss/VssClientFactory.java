/*
 * Creates VSS clients; the implementation decides whether they are real or disabled.
 */
package com.jalvelio.vss;

public interface VssClientFactory {
    VssClient create();
}
