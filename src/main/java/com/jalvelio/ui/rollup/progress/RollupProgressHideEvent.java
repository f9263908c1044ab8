package com.jalvelio.ui.rollup.progress;

/**
 * Posted when the user hides the rollup progress dialog; the task goes on in the background.
 */
public class RollupProgressHideEvent {
}
