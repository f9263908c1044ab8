/*
 * Gives each task event a fixed numeric id and a category, read back through two getters; within
 * each category's hex block the low digits follow one order: start, completed, warnings, errors,
 * both, cancelled, failed.
 */
package com.jalvelio.messages;

/**
 * The different message ids with categories
 */
public enum TaskEventId {
    /**
     * In every constant the top hex digit equals its category's id, e.g. 0x3004 >> 12 = 3 =
     * CATEGORY_ROLLUP.
     */
    EVENT_BACKUP_STARTED_MANUAL(0x1000, TaskCategoryId.CATEGORY_BACKUP),
    /**
     * Backup has two start ids, 0x1000 and 0x1001, so completed sits at 0x1002, as in rollup and
     * analysis.
     */
    EVENT_BACKUP_STARTED_SCHEDULED(0x1001, TaskCategoryId.CATEGORY_BACKUP), EVENT_BACKUP_COMPLETED(0x1002, TaskCategoryId.CATEGORY_BACKUP),
    EVENT_BACKUP_WARNINGS(0x1003, TaskCategoryId.CATEGORY_BACKUP),
    EVENT_BACKUP_ERRORS(0x1004, TaskCategoryId.CATEGORY_BACKUP), EVENT_BACKUP_WARNINGS_AND_ERRORS(0x1005, TaskCategoryId.CATEGORY_BACKUP),
    EVENT_BACKUP_CANCELLED(0x1006, TaskCategoryId.CATEGORY_BACKUP), EVENT_BACKUP_FAILED(0x1007, TaskCategoryId.CATEGORY_BACKUP),
    /**
     * Only backup goes past the failed slot, adding a conditional start at 0x1008 and skipped at
     * 0x1009.
     */
    EVENT_BACKUP_STARTED_CONDITIONAL(0x1008, TaskCategoryId.CATEGORY_BACKUP), EVENT_BACKUP_SKIPPED(0x1009, TaskCategoryId.CATEGORY_BACKUP),
    /**
     * Restore has a single start event, so 0x2001 is unused.
     */
    EVENT_RESTORE_STARTED(0x2000, TaskCategoryId.CATEGORY_RESTORE),
    EVENT_RESTORE_COMPLETED(0x2002, TaskCategoryId.CATEGORY_RESTORE), EVENT_RESTORE_WARNINGS(0x2003, TaskCategoryId.CATEGORY_RESTORE),
    EVENT_RESTORE_ERRORS(0x2004, TaskCategoryId.CATEGORY_RESTORE), EVENT_RESTORE_WARNINGS_AND_ERRORS(0x2005, TaskCategoryId.CATEGORY_RESTORE),
    EVENT_RESTORE_CANCELLED(0x2006, TaskCategoryId.CATEGORY_RESTORE), EVENT_RESTORE_FAILED(0x2007, TaskCategoryId.CATEGORY_RESTORE),

    EVENT_ROLLUP_STARTED_MANUAL(0x3000, TaskCategoryId.CATEGORY_ROLLUP), EVENT_ROLLUP_STARTED_AUT0(0x3001, TaskCategoryId.CATEGORY_ROLLUP),
    EVENT_ROLLUP_COMPLETED(0x3002, TaskCategoryId.CATEGORY_ROLLUP), EVENT_ROLLUP_WARNINGS(0x3003, TaskCategoryId.CATEGORY_ROLLUP),
    EVENT_ROLLUP_ERRORS(0x3004, TaskCategoryId.CATEGORY_ROLLUP), EVENT_ROLLUP_WARNINGS_AND_ERRORS(0x3005, TaskCategoryId.CATEGORY_ROLLUP),
    EVENT_ROLLUP_CANCELLED(0x3006, TaskCategoryId.CATEGORY_ROLLUP), EVENT_ROLLUP_FAILED(0x3007, TaskCategoryId.CATEGORY_ROLLUP),

    EVENT_ANALYSIS_STARTED_MANUAL(0x4000, TaskCategoryId.CATEGORY_ANALYSIS),
    EVENT_ANALYSIS_STARTED_AUT0(0x4001, TaskCategoryId.CATEGORY_ANALYSIS), EVENT_ANALYSIS_COMPLETED(0x4002, TaskCategoryId.CATEGORY_ANALYSIS),
    EVENT_ANALYSIS_WARNINGS(0x4003, TaskCategoryId.CATEGORY_ANALYSIS),
    EVENT_ANALYSIS_ERRORS(0x4004, TaskCategoryId.CATEGORY_ANALYSIS),
    EVENT_ANALYSIS_WARNINGS_AND_ERRORS(0x4005, TaskCategoryId.CATEGORY_ANALYSIS),
    EVENT_ANALYSIS_CANCELLED(0x4006, TaskCategoryId.CATEGORY_ANALYSIS),
    EVENT_ANALYSIS_FAILED(0x4007, TaskCategoryId.CATEGORY_ANALYSIS);

    /**
     * No two constants share an id, and the low digit alone gives the outcome across categories,
     * e.g. 0x3004 and 0x1004 both end in 4 for errors.
     */
    private final int id;
    private final TaskCategoryId category;

    /**
     * Id and category are passed separately and not cross-checked; new constants should keep the
     * hex digit matching the category.
     */
    private TaskEventId(int id, TaskCategoryId category) {
        this.id = id;
        this.category = category;
    }

    /**
     * The id differs from the ordinal, e.g. EVENT_RESTORE_STARTED is ordinal 10 but id 0x2000, so
     * reordering constants leaves ids unchanged.
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the category given at construction; it is not derived from the id.
     */
    public TaskCategoryId getCategory() {
        return category;
    }
}
