/*
 * Records the end of each job run in the task row. After any job in the scheduler finishes, it
 * stamps the end time and, unless the row is paused, sets the status to COMPLETED;
 * QuartzTriggerListener sets EXECUTED before that run.
 */
package listener;

import java.time.LocalDateTime;

import javax.sql.DataSource;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Trigger;

import table.DatabaseCore;
import table.QuartzPojo;

import util.DateUtil;

public class QuartzJobListener implements JobListener {

    private DataSource dataSource;

    public QuartzJobListener(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getName() {
        return "QuartzJobListener"; //must return a name
    }

    // 调度器在 JobDetail 将要被执行时调用这个方法
    @Override
    public void jobToBeExecuted(JobExecutionContext jobExecutionContext) {

    }

    // 调度器在 JobDetail 被执行之后调用这个方法
    @Override
    public void jobWasExecuted(JobExecutionContext jobExecutionContext, JobExecutionException e) {
        Trigger trigger = jobExecutionContext.getTrigger();
        QuartzPojo quartzPojo = DatabaseCore.getTaskByJobName(dataSource, trigger.getJobKey().getName());
        // A paused row, or a missing one, goes to the else branch: it gets only the end time,
        // passed with a null status. The JobExecutionException is never read, so a run that threw
        // is recorded the same way as one that succeeded.
        if (quartzPojo != null && !"PAUSE".equals(quartzPojo.getStatus())) {
            DatabaseCore.updateQuartzTaskEndTimeAndStatus(dataSource, trigger.getJobKey().getName(), DateUtil.formatLocalDateTimeToString(LocalDateTime.now()), "COMPLETED");
        } else {
            DatabaseCore.updateQuartzTaskEndTimeAndStatus(dataSource, trigger.getJobKey().getName(), DateUtil.formatLocalDateTimeToString(LocalDateTime.now()), null);
        }
    }

    // Scheduler在JobDetail将要被执行，但是被TriggerListerner否决时调用这个方法
    @Override
    public void jobExecutionVetoed(JobExecutionContext jobExecutionContext) {

    }

}
