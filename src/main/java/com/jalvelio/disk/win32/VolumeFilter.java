package com.jalvelio.disk.win32;

/**
 * Decides which volumes a storage system leaves out.
 */
public interface VolumeFilter {
    /**
     * @return true to reject the volume, false to accept it
     */
    boolean filter(VolumeInformation information);

    /**
     * Rejects a volume when any of the filters does, asking them in order.
     */
    static VolumeFilter chain(VolumeFilter... filters) {
        return information -> {
            for (VolumeFilter filter : filters) {
                if (filter.filter(information)) {
                    return true;
                }
            }
            return false;
        };
    }
}
