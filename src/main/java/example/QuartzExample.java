package example;

import java.util.HashMap;
import java.util.Map;

import org.mariadb.jdbc.MariaDbDataSource;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.impl.StdSchedulerFactory;

import api.QuartzApi;

/**
 * Creates one interval task and one cron task on a MariaDB database, lets them run, then prints
 * the recorded tasks. The URL comes from the system property quartz.url.
 */
public class QuartzExample {

    public static class PrintJob implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            // The merged map joins job and trigger data, so the param map given at creation shows
            // up here.
            System.out.println("Run " + context.getJobDetail().getKey().getName() + " " + context.getMergedJobDataMap().getWrappedMap());
        }
    }

    public static void main(String[] args) throws Exception {
        MariaDbDataSource dataSource = new MariaDbDataSource(System.getProperty("quartz.url", "jdbc:mariadb://localhost:3306/quartz?user=quartz&password=quartz"));
        Map<String, Object> param = new HashMap<>();
        param.put("greeting", "hello");
        QuartzApi.createSimpleTask(dataSource, PrintJob.class, "exampleInterval", null, null, 2, param, "every 2 seconds");
        QuartzApi.createCronTask(dataSource, PrintJob.class, "exampleCron", "0/3 * * * * ?", param, "every 3 seconds");
        // Leaves both tasks time to fire a few times before shutdown.
        Thread.sleep(7000);
        // Let a run in progress finish first: a row left EXECUTED would veto every later run.
        StdSchedulerFactory.getDefaultScheduler().shutdown(true);
        // The keyword matches both task names, and one page of ten holds them both.
        System.out.println(QuartzApi.searchTask(dataSource, "example", 1, 10));
        // exit ends the process even if non-daemon threads are still alive.
        System.exit(0);
    }
}
