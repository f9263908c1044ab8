/*
 * The only transform BackupSetXmlLoader holds: minimum version 6, upgrade version 8.0.0. Both are
 * parsed anew on each call.
 */
package com.jalvelio.agentservice.selectionmodel;

class BackupSetUpgradeTransformVersion6 implements BackupSetUpgradeTransform {
    BackupSetUpgradeTransformVersion6() {
    }

    @Override
    public BackupSetVersion getMinimumVersion() {
        return BackupSetVersion.parse("6");
    }

    @Override
    public BackupSetVersion getUpgradeVersion() {
        return BackupSetVersion.parse("8.0.0");
    }
}
