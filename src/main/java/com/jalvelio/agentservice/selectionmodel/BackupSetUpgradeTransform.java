/*
 * Pairs the minimum version a backup-set upgrade applies from with the version it upgrades to.
 */
package com.jalvelio.agentservice.selectionmodel;

interface BackupSetUpgradeTransform {
    BackupSetVersion getMinimumVersion();

    BackupSetVersion getUpgradeVersion();
}
