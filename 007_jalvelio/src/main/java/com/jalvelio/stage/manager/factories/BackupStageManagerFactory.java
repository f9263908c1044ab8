package com.jalvelio.stage.manager.factories;

public class BackupStageManagerFactory {
}
