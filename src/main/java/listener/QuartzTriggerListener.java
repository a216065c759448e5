/*
 * Decides whether each fired job runs by attempting a database update: before the job starts, it
 * tries to mark the task row EXECUTED with the current start time. Its other callbacks do nothing.
 */
package listener;

import java.time.LocalDateTime;

import javax.sql.DataSource;

import org.quartz.JobExecutionContext;
import org.quartz.Trigger;
import org.quartz.TriggerListener;

import table.DatabaseCore;

import util.DateUtil;

/**
 * Tips:监听器
 *
 */
public class QuartzTriggerListener implements TriggerListener {

    private DataSource dataSource;

    public QuartzTriggerListener(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getName() {
        return "QuartzTriggerListener";// return a name
    }

    // 调度器成功执行触发动作时调用这个方法
    @Override
    public void triggerFired(Trigger trigger, JobExecutionContext jobExecutionContext) {

    }

    // 调度器在 JobDetail 将要执行时调用这个方法，可以被否决
    @Override
    public boolean vetoJobExecution(Trigger trigger, JobExecutionContext jobExecutionContext) {
        // When the update returns false, the run is vetoed. Quartz then calls jobExecutionVetoed
        // instead of jobWasExecuted, so QuartzJobListener writes no end time for that fire.
        // DatabaseCore decides which rows can be updated.
        boolean updateFlag = DatabaseCore.updateQuartzStartTimeAndStatus(dataSource, trigger.getJobKey().getName(), DateUtil.formatLocalDateTimeToString(LocalDateTime.now()), "EXECUTED");
        if (updateFlag) {
            return false;//返回false时，正常执行Job
        }
        return true;//true 阻止Job的执行
    }

    // 调度器短路 Trigger 错过触发的通知。
    @Override
    public void triggerMisfired(Trigger trigger) {

    }

    // 调度器已经触发相关的 Job 执行，并且完成了
    @Override
    public void triggerComplete(Trigger trigger, JobExecutionContext jobExecutionContext, Trigger.CompletedExecutionInstruction completedExecutionInstruction) {

    }
}
