package com.jalvelio.backup;

public class MountPointDescriptor {
}
