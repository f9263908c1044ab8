/*
 * Holds a snapshot of one network connection's name, connectivity level, cost type and roaming and
 * data-limit flags. All fields are final and set once in the constructor, so the getters keep
 * returning the values it received.
 */
package com.talrotro.network.uwp;

public class ConnectionProfile {
    private final String name;
    private final NetworkConnectivityLevel networkConnectivityLevel;
    private final CostType costType;

    /**
     * The three flags are stored independently, so nothing here stops overDataLimit being true
     * while approachingDataLimit is false.
     */
    private final boolean roaming;
    private final boolean approachingDataLimit;
    private final boolean overDataLimit;

    /**
     * Package-private, so only classes in this package can build profiles; arguments are stored as
     * given, without null checks.
     */
    ConnectionProfile(String name, NetworkConnectivityLevel networkConnectivityLevel,
                      CostType costType, boolean roaming, boolean approachingDataLimit, boolean overDataLimit) {
        this.name = name;
        this.networkConnectivityLevel = networkConnectivityLevel;
        this.costType = costType;
        this.roaming = roaming;
        this.approachingDataLimit = approachingDataLimit;
        this.overDataLimit = overDataLimit;
    }

    public String getName() {
        return name;
    }

    public NetworkConnectivityLevel getNetworkConnectivityLevel() {
        return networkConnectivityLevel;
    }

    public CostType getCostType() {
        return costType;
    }

    public boolean isRoaming() {
        return roaming;
    }

    public boolean isApproachingDataLimit() {
        return approachingDataLimit;
    }

    public boolean isOverDataLimit() {
        return overDataLimit;
    }

    @Override
    public String toString() {
        // A null name prints as 'null' inside the quotes, because string concatenation turns null
        // into "null".
        return "ConnectionProfile{" +
                "name='" + name + '\'' +
                ", networkConnectivityLevel=" + networkConnectivityLevel +
                ", costType=" + costType +
                ", roaming=" + roaming +
                ", approachingDataLimit=" + approachingDataLimit +
                ", overDataLimit=" + overDataLimit +
                '}';
    }
}
