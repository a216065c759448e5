/*
 * Registers Quartz jobs in one shared scheduler and keeps a matching task row for each through
 * DatabaseCore. The public create methods check their input, derive the group, trigger and
 * trigger-group names from the job name, and insert or update the row. They then call a private
 * builder that schedules the job, attaches the two listeners and starts the scheduler. Pause,
 * resume and immediate-run calls rebuild the job key with the same naming rule and drive both the
 * scheduler and the row's status, moving it between INIT, COMPLETED and PAUSE.
 */
package api;

import constant.Constants;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import listener.QuartzJobListener;
import listener.QuartzTriggerListener;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import table.DatabaseCore;
import table.QuartzPojo;

import util.DataSourceUtil;
import util.DateUtil;

public class QuartzApi {

    private static Logger logger = LoggerFactory.getLogger(QuartzApi.class);

    /**
     * StdSchedulerFactory returns the same scheduler instance for its configured name on each
     * getScheduler call, so every method here works on one scheduler and its job store.
     */
    private static SchedulerFactory gSchedulerFactory = new StdSchedulerFactory();

    /**
     * Schedules a job that repeats every executeUnit seconds between jobStartDate and jobEndDate,
     * either of which may be null. A missing class or name, or an interval of zero or less, throws
     * before any database or scheduler work.
     */
    public static void createSimpleTask(DataSource dataSource, Class jobClazz, String jobName, LocalDateTime jobStartDate, LocalDateTime jobEndDate, int executeUnit, Map<String, Object> param, String description) throws Exception {
        if (jobClazz == null) throw new Exception("【JobClazz】 Not Be Empty!");
        if (StringUtils.isBlank(jobName)) throw new Exception("【JobName】 Not Be Empty!!");
        if (executeUnit <= 0) throw new Exception("【executeUnit】 Not Be Empty！");
        // Every later lookup relies on this naming rule: for jobName "report" the names become
        // "reportGroup", "reportTrigger" and "reportTriggerGroup".
        String jobGroupName = jobName + "Group";
        String triggerName = jobName + "Trigger";
        String triggerGroupName = jobName + "TriggerGroup";
        QuartzPojo taskByJobName = DatabaseCore.getTaskByJobName(dataSource, jobName);
        if (taskByJobName == null) {
            DatabaseCore.insertQuartz(dataSource, jobClazz, jobName, jobGroupName, triggerName, triggerGroupName, jobStartDate, jobEndDate, executeUnit, null, description);
            createSimpleJob(dataSource, jobClazz, jobName, jobGroupName, triggerName, triggerGroupName, jobStartDate, jobEndDate, executeUnit, param);
        } else {
            // An existing row is rewritten only when getQuartzColony returns exactly "false"; any
            // other value keeps the stored definition, but the job is still scheduled in this
            // process.
            if ("false".equals(DataSourceUtil.getQuartzColony())) {
                DatabaseCore.updateQuartz(dataSource, jobClazz, jobName, jobGroupName, triggerName, triggerGroupName, jobStartDate, jobEndDate, executeUnit, null, description);
            }
            createSimpleJob(dataSource, jobClazz, jobName, jobGroupName, triggerName, triggerGroupName, jobStartDate, jobEndDate, executeUnit, param);
        }
    }

    /**
     * Cron variant of createSimpleTask: the start, end and interval columns are written as null
     * and the cron string is stored instead; Quartz first parses it in createCronJob.
     */
    public static void createCronTask(DataSource dataSource, Class jobClazz, String jobName, String cron, Map<String, Object> param, String description) throws Exception {
        if (jobClazz == null) throw new Exception("【JobClazz】 Not Be Empty!");
        if (StringUtils.isBlank(jobName)) throw new Exception("【JobName】 Not Be Empty!");
        if (StringUtils.isBlank(cron)) throw new Exception("【cron】 Not Be Empty!");

        String jobGroupName = jobName + "Group";
        String triggerName = jobName + "Trigger";
        String triggerGroupName = jobName + "TriggerGroup";

        QuartzPojo taskByJobName = DatabaseCore.getTaskByJobName(dataSource, jobName);
        if (taskByJobName == null) {
            DatabaseCore.insertQuartz(dataSource, jobClazz, jobName, jobGroupName, triggerName, triggerGroupName, null, null, null, cron, description);
            createCronJob(dataSource, jobClazz, jobName, jobGroupName, triggerName, triggerGroupName, cron, param);
        } else {
            if ("false".equals(DataSourceUtil.getQuartzColony())) {
                DatabaseCore.updateQuartz(dataSource, jobClazz, jobName, jobGroupName, triggerName, triggerGroupName, null, null, null, cron, description);
            }
            createCronJob(dataSource, jobClazz, jobName, jobGroupName, triggerName, triggerGroupName, cron, param);
        }
    }

    /**
     * Any failure is logged and swallowed, including an invalid cron expression or a job key the
     * scheduler already holds, so the caller returns normally and the row written beforehand
     * remains.
     */
    private static void createCronJob(DataSource dataSource, Class jobClazz, String jobName, String jobGroupName, String triggerName, String triggerGroupName, String cron, Map<String, Object> param) {
        Scheduler scheduler = null;
        try {
            scheduler = gSchedulerFactory.getScheduler();
            // 产生一个job
            JobDetail job = JobBuilder.newJob(jobClazz).withIdentity(jobName, jobGroupName).build();
            // Each param entry is copied into the JobDataMap, where the job reads it when it runs;
            // a null map leaves the data map empty.
            if (param != null) {
                for (Map.Entry<String, Object> entry : param.entrySet()) {
                    job.getJobDataMap().put(entry.getKey(), entry.getValue());
                }
            }
            // 触发器
            CronScheduleBuilder cronScheduleBuilder = CronScheduleBuilder.cronSchedule(cron);
            // Fire times missed while the scheduler was down or busy are dropped, and the trigger
            // waits for its next cron time. The builder changes in place, so the ignored return
            // value is not needed.
            cronScheduleBuilder.withMisfireHandlingInstructionDoNothing();
            // 触发器,名字,组
            CronTrigger cronTrigger = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroupName).withSchedule(cronScheduleBuilder).build();

            // 触发作业执行
            scheduler.scheduleJob(job, cronTrigger);
            //设置Trigger监听器
            scheduler.getListenerManager().addTriggerListener(new QuartzTriggerListener(dataSource));

            //设置Job监听器
            scheduler.getListenerManager().addJobListener(new QuartzJobListener(dataSource));

            // 启动
            scheduler.start();
            logger.info("Cron Job【{}】Create Success！", jobName);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("===>>>Cron Job Create Fail:{}", e);
        }
    }

    /**
     * The trigger starts at jobStartDate, or now when null, and ends at jobEndDate, or
     * Constants.DEFAULT_END_TIME when null; with executeUnit 60 it fires every 60 seconds in that
     * window. After a missed fire it moves on to the next scheduled time rather than replaying the
     * backlog. Errors are swallowed as in createCronJob.
     */
    private static void createSimpleJob(DataSource dataSource, Class jobClazz, String jobName, String jobGroupName, String triggerName, String triggerGroupName, LocalDateTime jobStartDate, LocalDateTime jobEndDate, Integer executeUnit, Map<String, Object> param) {
        Scheduler scheduler = null;
        try {
            scheduler = gSchedulerFactory.getScheduler();
            // 创建任务
            JobDetail job = JobBuilder.newJob(jobClazz).withIdentity(jobName, jobGroupName).build();
            if (param != null) {
                for (Map.Entry<String, Object> entry : param.entrySet()) {
                    job.getJobDataMap().put(entry.getKey(), entry.getValue());
                }
            }
            // 触发器配置
            SimpleTrigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroupName)
                    .startAt(DateUtil.formatLocalDateTimeToDate(jobStartDate == null ? LocalDateTime.now() : jobStartDate))
                    .endAt(DateUtil.formatLocalDateTimeToDate(jobEndDate == null ? Constants.DEFAULT_END_TIME : jobEndDate))
                    .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(executeUnit).repeatForever()
                            .withMisfireHandlingInstructionNextWithRemainingCount()).build();
            // Both listeners are registered without a matcher, so they see every trigger and job
            // in the scheduler. Quartz keys listeners by getName, so each create call replaces the
            // earlier instances, and the DataSource passed most recently is the one used.
            scheduler.scheduleJob(job, trigger);

            //设置Trigger监听器
            scheduler.getListenerManager().addTriggerListener(new QuartzTriggerListener(dataSource));

            //设置Job监听器
            scheduler.getListenerManager().addJobListener(new QuartzJobListener(dataSource));

            //Start
            scheduler.start();
            logger.info("Simple Job【{}】Create Success！", jobName);
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("===>>>Simple Job Create Fail:{}", e);
        }
    }

    /**
     * "count" is computed from keyword alone, ignoring pageNum and pageSize, so it gives the total
     * number of matches that callers need to work out the page count.
     */
    public static Map<String, Object> searchTask(DataSource dataSource, String keyword, int pageNum, int pageSize) {
        Map<String, Object> retMap = new HashMap<>();
        retMap.put("data", DatabaseCore.searchTask(dataSource, keyword, pageNum, pageSize));
        retMap.put("count", DatabaseCore.countTask(dataSource, keyword));
        return retMap;
    }

    public static void getAllJob() {
        Scheduler scheduler = null;
        try {
            scheduler = gSchedulerFactory.getScheduler();
            scheduler.getJobGroupNames();
            scheduler.getTriggerGroupNames();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 暂停任务
     *
     * @param dataSource
     * @param jobName
     */
    public static void pauseJob(DataSource dataSource, String jobName) {
        Scheduler scheduler = null;
        try {
            QuartzPojo quartzTask = DatabaseCore.getTaskByJobName(dataSource, jobName);
            // Only a row in INIT or COMPLETED is paused. A missing row, a row already in PAUSE, or
            // one in EXECUTED while a run is in progress is left alone without error.
            if (quartzTask != null && ("INIT".equals(quartzTask.getStatus()) || "COMPLETED".equals(quartzTask.getStatus()))) {
                scheduler = gSchedulerFactory.getScheduler();
                JobKey jobKey = JobKey.jobKey(jobName, jobName + "Group");
                scheduler.pauseJob(jobKey);
                // The status becomes PAUSE only after the scheduler call succeeds; if that call
                // throws, the row keeps its status. QuartzJobListener reads this status so that a
                // run ending later keeps PAUSE rather than writing COMPLETED.
                DatabaseCore.updateQuartzTaskStatus(dataSource, jobName, "PAUSE");
                logger.info("Task【{}】pause success！", jobName);
            }
        } catch (Exception e) {
            logger.info("Task【{}】pause fail：{}", jobName, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 重启任务
     *
     * @param dataSource
     * @param jobName
     */
    public static void resumeJob(DataSource dataSource, String jobName) {
        Scheduler scheduler = null;
        try {
            QuartzPojo quartzTask = DatabaseCore.getTaskByJobName(dataSource, jobName);
            // Only a PAUSE row is resumed; setting it back to INIT makes pauseJob accept it again.
            if (quartzTask != null && "PAUSE".equals(quartzTask.getStatus())) {
                scheduler = gSchedulerFactory.getScheduler();
                JobKey jobKey = JobKey.jobKey(jobName, jobName + "Group");
                scheduler.resumeJob(jobKey);
                DatabaseCore.updateQuartzTaskStatus(dataSource, jobName, "INIT");
                logger.info("Task【{}】resume success ！", jobName);
            }
        } catch (Exception e) {
            logger.info("Task【{}】resume fail:{}", jobName, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 立即执行任务
     *
     * @param dataSource
     * @param jobName
     */
    public static void start(DataSource dataSource, String jobName) {
        Scheduler scheduler = null;
        try {
            DatabaseCore.getTaskByJobName(dataSource, jobName);
            scheduler = gSchedulerFactory.getScheduler();
            // The key must match the one built at creation. For an unknown job name, triggerJob
            // throws, and the error surfaces as a RuntimeException.
            JobKey jobKey = JobKey.jobKey(jobName, jobName + "Group");
            // Fires the job once now, outside its trigger schedule; the listeners mark the row, so
            // a paused or running task is vetoed.
            scheduler.triggerJob(jobKey);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 暂停所有
     */
    private static void pauseAllJob() {
        Scheduler scheduler = null;
        try {
            scheduler = gSchedulerFactory.getScheduler();
            // Pauses every trigger group, including groups added later, until resumeAll is called;
            // task rows keep their status.
            scheduler.pauseAll();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 开启所有任务
     */
    private static void resumeAllJob() {
        Scheduler scheduler = null;
        try {
            scheduler = gSchedulerFactory.getScheduler();
            // Clears the effect of pauseAll across all groups; rows set to PAUSE are not reset.
            scheduler.resumeAll();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 开启所有任务
     */
    private static void startAll() {
        Scheduler sched = null;
        try {
            sched = gSchedulerFactory.getScheduler();
            sched.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void shutdownJobs() {
        try {
            Scheduler sched = gSchedulerFactory.getScheduler();
            // shutdown() does not wait for running jobs, and a scheduler that has been shut down
            // cannot be started again.
            if (!sched.isShutdown()) {
                sched.shutdown();
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
