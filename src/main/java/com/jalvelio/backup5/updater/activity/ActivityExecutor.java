package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.AppLocations;
import com.jalvelio.backup5.updater.util.Logger;

/**
 * Runs update steps one after another against one installation. Each step gets the locations and
 * this executor before it runs, so a step can run further steps itself.
 */
public class ActivityExecutor {

	private final AppLocations locations;
	private final Logger logger;

	public ActivityExecutor(AppLocations locations, Logger logger) {
		this.locations = locations;
		this.logger = logger;
	}

	/**
	 * An exception from the step ends the run here and goes to the caller.
	 */
	public void execute(AbstractUpdaterActivity activity) {
		activity.setLocations(locations);
		activity.setActivityExecutor(this);
		logger.info("Performing {0}", activity.getClass().getSimpleName());
		activity.perform();
		logger.info("Finished {0}", activity.getClass().getSimpleName());
	}
}
