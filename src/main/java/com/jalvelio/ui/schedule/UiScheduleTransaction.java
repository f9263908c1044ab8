package com.jalvelio.ui.schedule;

/**
 * Changes to a schedule held back until commit. A lazy transaction reads the schedule on first use,
 * an eager one at once.
 */
public class UiScheduleTransaction implements UiSchedule {
    private final UiSchedule schedule;
    private UiScheduleModel model;
    private boolean modified;

    UiScheduleTransaction(UiSchedule schedule, boolean lazy) {
        this.schedule = schedule;
        if (!lazy) {
            this.model = schedule.getModel();
        }
    }

    @Override
    public UiScheduleModel getModel() {
        if (model == null) {
            model = schedule.getModel();
        }
        return model;
    }

    @Override
    public void setModel(UiScheduleModel model) {
        this.model = model;
        this.modified = true;
    }

    /** Writes a model set in this transaction to the schedule; without one nothing is written. */
    public void commit() {
        if (modified) {
            schedule.setModel(model);
            modified = false;
        }
    }
}
