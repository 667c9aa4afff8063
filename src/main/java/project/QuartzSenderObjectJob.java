/*
 * Quartz job that fetches the `AbstractSenderObject` stored under `SENDER_OBJECT` in its job data
 * map and runs it, rethrowing any failure as a `JobExecutionException`.
 */
package project;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.LoggerFactory;

/**
 * Quartz will not run two executions of the same job detail at once, so a sender is never run in
 * parallel with itself.
 */
@DisallowConcurrentExecution
public class QuartzSenderObjectJob implements Job {

    public static final String SENDER_OBJECT = "SenderObject";

    public QuartzSenderObjectJob() {
    }

    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        try {
            // A missing entry fails with a null pointer and a wrong type with a class cast, both
            // of which are logged and rethrown.
            AbstractSenderObject senderObject = (AbstractSenderObject) jobExecutionContext.getJobDetail().getJobDataMap().get(SENDER_OBJECT);
            senderObject.run();
        } catch(Exception e) {
            LoggerFactory.getLogger(QuartzSenderObjectJob.class).error(e.getMessage(),e);
            throw new JobExecutionException(e);
        }
    }
}
