package com.jalvelio.service.selectionmodel;

/**
 * The parts of a content set: the files it is read from and the system entries added to it.
 */
public enum ContentSetKey {
    BACKUP_SET,
    EXCLUSIONS,
    FILTERS,
    LOCK_DOWN,
    PROFILED,
    PROFILED_LOCK_DOWN,
    USER_SETTINGS,
    ENVIRONMENT,
    PROFILE_LIST,
    REGISTRY_EXCLUSION_LIST
}
