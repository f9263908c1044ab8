/*
 * Answers whether a given device is USB or has an extended partition.
 */
package com.jalvelio.scan;

public interface DeviceEvaluator {
    boolean isUSB(Device device);

    boolean hasExtendedPartition(Device device);
}
