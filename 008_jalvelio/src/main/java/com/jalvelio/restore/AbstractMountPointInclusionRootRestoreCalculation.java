package com.jalvelio.restore;

public class AbstractMountPointInclusionRootRestoreCalculation {
}
