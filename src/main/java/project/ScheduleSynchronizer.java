/*
 * Wraps a scheduled task so each run first checks validTime(). When the check fails, the wrapper
 * cancels its current schedule, installs the future returned by reschedule(), and still runs the
 * wrapped task. The owner must pass the future from the initial scheduling call to setFuture,
 * because run() cancels through it.
 */
package project;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ScheduleSynchronizer implements Runnable{

	private static final Logger logger = LoggerFactory.getLogger(ScheduleSynchronizer.class);
	private final Runnable delegate;
	private final ScheduledExecutorService executor;
	/**
	 * Volatile because it is set by the scheduling thread and read on the executor's thread.
	 */
	private volatile ScheduledFuture<?> future;

	public ScheduleSynchronizer(Runnable runnable, ScheduledExecutorService mainProgram) {
		this.delegate = runnable;
		this.executor = mainProgram;
	}

	public void run() {
        try{
			logger.debug("Running at " + SimpleDateFormat.getTimeInstance().format(new Date()));
			if (!validTime()){
				logger.debug("Scheduled time is invalid. Re-scheduling");
				// give the scheduler a moment to hand over the future
				if (future == null){
					Thread.sleep(20);
				}
				// cancel(false) lets this run finish while stopping the old schedule.
				future.cancel(false);
				future = reschedule(executor);
			}
			delegate.run();
		} catch (Throwable e) {
            // Catching everything keeps ScheduledExecutorService from cancelling later runs after
            // an exception.
            logger.error(e.getMessage(), e);
        }
	}

	public abstract ScheduledFuture<?> reschedule(ScheduledExecutorService executor);

	public abstract boolean validTime();

	public void setFuture(ScheduledFuture<?> future) {
		this.future = future;
	}

}
