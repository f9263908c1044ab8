package com.jalvelio.ui.progress;

import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;

/**
 * Only the control and error callbacks must be implemented; cancellation, success, progress and
 * start default to doing nothing.
 */
public interface GenericTaskProgressView {

    void onTaskControlInitiated();

    //Return STOP_OBSERVING if we must stop observing the task at this point, else return CONTINUE_OBSERVING;
    OnTaskControlCompletedResult onTaskControlCompleted();

    void onTaskError(String errorMsg);
    default void onTaskCancelled(String taskId, String cancellationMsg)
    {

    }

    default void onTaskSuccess(TaskSuccessResult successResult)
    {
    }

    default void onTaskProgress(String taskId, TaskStatusValue taskInfo)
    {
    }


    default void onTaskStarted(String taskId)
    {
    }


    /*
     The returned controller can also be used to detach the view.
     */
    interface ControllerAttacher<DataT> extends Attacher
    {
        /**
         * Narrows the return type, so one attach call yields an object that can execute, cancel
         * and detach.
         */
        @Override
        Controller<DataT> attach(GenericTaskProgressView view);
    }

    interface Attacher
    {
        Detachable attach(GenericTaskProgressView view);
    }


    interface Detachable
    {
        void detach();
    }

    /**
     *
     * @param <DataT> the data the task is executed with
     */
    interface Controller<DataT> extends Detachable
    {
        void execute(DataT data);
        void cancel();
    }


    enum OnTaskControlCompletedResult
    {
        CONTINUE_OBSERVING,
        STOP_OBSERVING
    }
}
