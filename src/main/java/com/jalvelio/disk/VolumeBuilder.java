/*
 * Collects volume properties through chained setters and builds a Volume from them. The built
 * Volume is an anonymous class that reads the builder's fields on each call instead of copying
 * them. Setter calls made after build() therefore show up in volumes already built. Fields never
 * set come back as null, or false for the security flag.
 */
package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.Volume;

import java.util.Set;

public class VolumeBuilder {
    private String name;
    private TreePath rootPath;
    private boolean securityInfoAccessible;
    private Iterable<Device> devices;
    private Iterable<TreePath> mountPoints;
    private Set<TreePath> mountNodes;
    private MountInput mountInput;
    private MountOutput mountOutput;

    public VolumeBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public VolumeBuilder setRootPath(TreePath rootPath) {
        this.rootPath = rootPath;
        return this;
    }

    public VolumeBuilder setSecurityInfoAccessible(boolean securityInfoAccessible) {
        this.securityInfoAccessible = securityInfoAccessible;
        return this;
    }

    public VolumeBuilder setDevices(Iterable<Device> devices) {
        this.devices = devices;
        return this;
    }

    public VolumeBuilder setMountPoints(Iterable<TreePath> mountPoints) {
        this.mountPoints = mountPoints;
        return this;
    }

    public VolumeBuilder setMountNodes(Set<TreePath> mountNodes) {
        this.mountNodes = mountNodes;
        return this;
    }

    public VolumeBuilder setMountInput(MountInput mountInput) {
        this.mountInput = mountInput;
        return this;
    }

    public VolumeBuilder setMountOutput(MountOutput mountOutput) {
        this.mountOutput = mountOutput;
        return this;
    }

    /**
     * Each call returns a new view over the same builder state. Two volumes built from one builder
     * always report identical values.
     */
    public Volume build() {
        return new Volume() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public TreePath getRootPath() {
                return rootPath;
            }

            @Override
            public boolean isSecurityInfoAccessible() {
                return securityInfoAccessible;
            }

            @Override
            public Iterable<Device> getDevices() {
                return devices;
            }

            @Override
            public Iterable<TreePath> getMountPoints() {
                return mountPoints;
            }

            @Override
            public Set<TreePath> getMountNodes() {
                return mountNodes;
            }

            // The path argument is ignored. Every path gets the single MountInput that was set, or
            // null.
            @Override
            public MountInput getMountInput(TreePath treePath) {
                return mountInput;
            }

            // The mount path is ignored here too. The same MountOutput is returned for any path.
            @Override
            public MountOutput getMountOutput(TreePath mountPath) {
                return mountOutput;
            }
        };
    }
}
