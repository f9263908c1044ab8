/*
 * Gives each task category a fixed integer id, from 1 to 4 in declaration order.
 */
package com.jalvelio.messages;

/**
 * The different category ids
 */
public enum TaskCategoryId {
    CATEGORY_BACKUP(1), CATEGORY_RESTORE(2), CATEGORY_ROLLUP(3), CATEGORY_ANALYSIS(4);

    private final int id;

    private TaskCategoryId(int id) {
        this.id = id;
    }

    /**
     * Returns the assigned id, not ordinal(): CATEGORY_RESTORE gives 2, though its ordinal is 1.
     */
    public int getId() {
        return id;
    }
}
