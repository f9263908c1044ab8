package com.jalvelio.agentservice.tasks;

import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.time.TimeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Control for managing the resolution time of scheduled tasks so that only a
 * single task can be executed within a particular time slice.
 */
public class TaskTimeResolutionControl
{
	private static final Logger LOGGER = LoggerFactory.getLogger( TaskTimeResolutionControl.class );
	
	private final TimeService timeService;

	private final ThreadControl threadControl;

	private final long resolutionInMillis;

	/**
	 * Starts at 0, so the first call goes through at once whenever the current time is at least
	 * resolutionInMillis.
	 */
	private long previousTaskStartTimeInMillis;

	public TaskTimeResolutionControl( TimeService timeService, ThreadControl threadControl, long resolutionInMillis )
	{
		this.timeService = timeService;
		this.threadControl = threadControl;
		this.resolutionInMillis = resolutionInMillis;
	}

	/**
	 * Blocks the calling thread until task resolution is met.
	 */
	public void ensureTaskResolutionIsMet()
	{
		boolean messageLogged = false;
		boolean interrupted = false;
		for (;;)
		{
			final long durationInMillis = timeService.getCurrentTimeInMillis() - previousTaskStartTimeInMillis;
			if ( durationInMillis >= resolutionInMillis )
			{
				// The time is read again here, so the next slot counts from the moment the task is
				// released.
				previousTaskStartTimeInMillis = timeService.getCurrentTimeInMillis();
				break;
			}

			try
			{
				// Logged once per call, however many times the loop sleeps.
				if ( !messageLogged )
				{
					LOGGER.debug( "start of task delayed" );
					messageLogged = true;
				}
				// Sleeps only for the remainder. For example, with a resolution of 1000 and 300
				// elapsed, it sleeps 700.
				threadControl.sleep( resolutionInMillis - durationInMillis );
			}
			catch ( InterruptedException ex )
			{
				// After an interrupt the loop checks the elapsed time again, so the caller is
				// never released before the resolution is met.
				LOGGER.debug( "start of task delay interrupted", ex );
				interrupted = true;
			}
		}
		if ( interrupted )
		{
			Thread.currentThread().interrupt();
		}
	}
}
