/*
 * Task that also reports a transaction state, one of these constants.
 */
package com.jalvelio.agentframework.tasks;

public interface CompoundTask extends GenericTask {

    int NO_TRANSACTION = 0;
    int TRANSACTION_IN_PROGRESS = 1;

    int getTaskTransactionState();

}
