/*
 * Integration tests drive QuartzApi against a live MariaDB database and the shared default Quartz
 * scheduler, checking both the rows DatabaseCore reads back and the firings that actually happen.
 * RecordJob stores each firing's merged data map in RUNS, keyed by job name, and a job listener
 * registered once in setUp counts vetoed firings in VETOES. Each job name starts with RUN, a
 * per-run prefix, so names from this run do not match rows left in the table by earlier runs.
 * Firings and status changes happen on scheduler threads, so most checks poll through await.
 */
package api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.mariadb.jdbc.MariaDbDataSource;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

import table.DatabaseCore;
import table.QuartzPojo;

/**
 * Runs against the MariaDB database that .ci/run sets up; the URL comes from quartz.url.
 */
class QuartzApiTest {

    /**
     * Copy-on-write lists, since scheduler threads append while test threads read sizes and
     * elements.
     */
    private static final Map<String, List<JobDataMap>> RUNS = new ConcurrentHashMap<>();
    /**
     * Vetoed-firing counts per job name, filled by the listener added in setUp.
     */
    private static final Map<String, AtomicInteger> VETOES = new ConcurrentHashMap<>();
    private static final String RUN = "t" + System.currentTimeMillis();
    private static DataSource dataSource;

    public static class RecordJob implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            // Runs on a scheduler thread; the merged map carries the parameters given at creation,
            // such as city in the interval test.
            runs(context.getJobDetail().getKey().getName()).add(context.getMergedJobDataMap());
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        dataSource = new MariaDbDataSource(System.getProperty("quartz.url", "jdbc:mariadb://localhost:3306/quartz?user=quartz&password=quartz"));
        // The same shared scheduler QuartzApi uses; counts the firings its trigger listener vetoes.
        StdSchedulerFactory.getDefaultScheduler().getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return "vetoCounter";
            }

            @Override
            public void jobExecutionVetoed(JobExecutionContext context) {
                // computeIfAbsent creates the counter on the first veto, so containsKey turns true
                // once one firing has been vetoed.
                VETOES.computeIfAbsent(context.getJobDetail().getKey().getName(), k -> new AtomicInteger()).incrementAndGet();
            }
        });
    }

    private static List<JobDataMap> runs(String jobName) {
        // Creating the list on first lookup lets a test read a size of 0 before any firing.
        return RUNS.computeIfAbsent(jobName, k -> new CopyOnWriteArrayList<>());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        // One check before any sleep, then up to 150 more at 100 ms intervals, giving the
        // condition about 15 s.
        for (int i = 0; i < 150 && !met; i++) {
            Thread.sleep(100);
            met = condition.getAsBoolean();
        }
        assertTrue(met, "condition not met in 15 s");
    }

    private static QuartzPojo row(String jobName) {
        return DatabaseCore.getTaskByJobName(dataSource, jobName);
    }

    private static QuartzPojo awaitStatus(String jobName, String status) throws InterruptedException {
        QuartzPojo[] seen = new QuartzPojo[1];
        // The array hands the last row read back to the caller; if no row exists, getStatus throws
        // and the test fails at once instead of waiting.
        await(() -> status.equals((seen[0] = row(jobName)).getStatus()));
        return seen[0];
    }

    private static void createIdle(String jobName, String description) throws Exception {
        // The first firing is a day ahead, so the task stays idle unless a test starts it.
        QuartzApi.createSimpleTask(dataSource, RecordJob.class, jobName, LocalDateTime.now().plusDays(1), null, 60, null, description);
    }

    @Test
    void intervalTaskRunsWithItsParametersAndIsRecorded() throws Exception {
        String name = RUN + "Interval";
        QuartzApi.createSimpleTask(dataSource, RecordJob.class, name, null, null, 1, Collections.singletonMap("city", "Oslo"), "interval");
        QuartzPojo row = row(name);
        // Group and trigger names come from the job name plus fixed suffixes, e.g. tXInterval gets
        // group tXIntervalGroup and trigger tXIntervalTrigger.
        assertEquals(name + "Group", row.getJobGroup());
        assertEquals(name + "Trigger", row.getTriggerName());
        assertEquals(name + "TriggerGroup", row.getTriggerGroup());
        assertEquals(1, row.getUnit());

        row = awaitStatus(name, "COMPLETED");
        assertEquals("Oslo", runs(name).get(0).get("city"));
        assertNotNull(row.getLastExecuteStartTime());
        assertNotNull(row.getLastExecuteEndTime());
        QuartzApi.getAllJob();
    }

    @Test
    void cronTaskIsRecordedAndRuns() throws Exception {
        String name = RUN + "Cron";
        QuartzApi.createCronTask(dataSource, RecordJob.class, name, "* * * * * ?", null, "cron");
        QuartzPojo row = row(name);
        assertEquals("* * * * * ?", row.getCron());
        assertEquals("-", row.getStartTime());
        assertEquals("-", row.getEndTime());
        awaitStatus(name, "COMPLETED");
        assertTrue(runs(name).size() > 0);
    }

    @Test
    void creatingAgainRewritesTheRowOnlyWhenColonyIsFalse() throws Exception {
        String name = RUN + "Again";
        createIdle(name, "first");
        // A second create while quartz.colony is unset leaves the existing row as it was.
        createIdle(name, "second");
        assertEquals("first", row(name).getDescription());
        // With quartz.colony set to "false" the create rewrites the row; finally clears the
        // property so other tests see it unset.
        System.setProperty("quartz.colony", "false");
        try {
            createIdle(name, "third");
        } finally {
            System.clearProperty("quartz.colony");
        }
        assertEquals("third", row(name).getDescription());
    }

    @Test
    void searchTaskReturnsOnePageAndTheTotal() throws Exception {
        String keyword = RUN + "Search";
        for (int i = 0; i < 5; i++) {
            // A far-future cron keeps these five rows from firing.
            QuartzApi.createCronTask(dataSource, RecordJob.class, keyword + i, "0 0 0 1 1 ? 2099", null, null);
        }
        Set<String> names = new HashSet<>();
        // Five matches at page size 2 give pages of 2, 2 and 1, while count reports the total of 5
        // on every page.
        int[] pageSizes = {2, 2, 1};
        for (int page = 1; page <= 3; page++) {
            Map<String, Object> result = QuartzApi.searchTask(dataSource, keyword, page, 2);
            List<QuartzPojo> data = (List<QuartzPojo>) result.get("data");
            assertEquals(pageSizes[page - 1], data.size());
            assertEquals(5, result.get("count"));
            data.forEach(pojo -> names.add(pojo.getJobName()));
        }
        assertEquals(5, names.size());
        // Page 0 yields an empty list rather than an error.
        assertEquals(0, ((List<?>) QuartzApi.searchTask(dataSource, keyword, 0, 2).get("data")).size());

        // An empty keyword matches every row, so the total is at least these five.
        Map<String, Object> all = QuartzApi.searchTask(dataSource, "", 1, 2);
        assertEquals(2, ((List<?>) all.get("data")).size());
        assertTrue((Integer) all.get("count") >= 5);
    }

    @Test
    void pauseStopsTheRunsAndResumeGoesOn() throws Exception {
        String name = RUN + "Pause";
        QuartzApi.createSimpleTask(dataSource, RecordJob.class, name, null, null, 1, null, null);
        awaitStatus(name, "COMPLETED");
        // pauseJob is called again on each poll until the row reads PAUSE.
        await(() -> {
            QuartzApi.pauseJob(dataSource, name);
            return "PAUSE".equals(row(name).getStatus());
        });
        Thread.sleep(500); // a run that began just before the pause ends
        int runsWhenPaused = runs(name).size();
        // 2.5 s spans at least two 1 s intervals, so a firing while paused would raise the count.
        Thread.sleep(2500);
        assertEquals(runsWhenPaused, runs(name).size());
        assertEquals("PAUSE", row(name).getStatus());

        QuartzApi.resumeJob(dataSource, name);
        await(() -> runs(name).size() > runsWhenPaused);
        awaitStatus(name, "COMPLETED");

        // Pausing an unknown name must not throw and must create no row.
        QuartzApi.pauseJob(dataSource, RUN + "Unknown");
        assertNull(row(RUN + "Unknown"));
    }

    @Test
    void startRunsTheTaskOnceNow() throws Exception {
        String name = RUN + "Start";
        createIdle(name, null);
        QuartzApi.start(dataSource, name);
        QuartzPojo row = awaitStatus(name, "COMPLETED");
        // Exactly one run shows start fired once and the day-ahead trigger did not fire as well.
        assertEquals(1, runs(name).size());
        assertNotNull(row.getLastExecuteStartTime());
        assertNotNull(row.getLastExecuteEndTime());
    }

    @Test
    void firingIsVetoedWhileTheRowIsExecutedOrPaused() throws Exception {
        String name = RUN + "Veto";
        createIdle(name, null);
        // With the row EXECUTED the forced firing is vetoed and the status stays EXECUTED.
        DatabaseCore.updateQuartzTaskStatus(dataSource, name, "EXECUTED");
        QuartzApi.start(dataSource, name);
        await(() -> VETOES.containsKey(name));
        assertEquals("EXECUTED", row(name).getStatus());

        // Back to INIT, then paused: the second forced firing is vetoed too, so the count reaches
        // 2 and no run is recorded.
        DatabaseCore.updateQuartzTaskStatus(dataSource, name, "INIT");
        QuartzApi.pauseJob(dataSource, name);
        QuartzApi.start(dataSource, name);
        await(() -> VETOES.get(name).get() == 2);
        assertEquals("PAUSE", row(name).getStatus());
        assertEquals(0, runs(name).size());
    }

    @Test
    void badInputIsRefusedAndWritesNoRow() {
        String name = RUN + "Bad";
        // Row count before the refused calls; an equal count afterwards shows none wrote a row.
        int rows = DatabaseCore.countTask(dataSource, null);
        assertRefused("【JobClazz】 Not Be Empty!", () -> QuartzApi.createSimpleTask(dataSource, null, name, null, null, 1, null, null));
        assertRefused("【JobName】 Not Be Empty!!", () -> QuartzApi.createSimpleTask(dataSource, RecordJob.class, " ", null, null, 1, null, null));
        // Messages must match exactly, including differing marks such as "!!" and the full-width
        // "！".
        assertRefused("【executeUnit】 Not Be Empty！", () -> QuartzApi.createSimpleTask(dataSource, RecordJob.class, name, null, null, 0, null, null));
        assertRefused("【JobClazz】 Not Be Empty!", () -> QuartzApi.createCronTask(dataSource, null, name, "* * * * * ?", null, null));
        assertRefused("【JobName】 Not Be Empty!", () -> QuartzApi.createCronTask(dataSource, RecordJob.class, "", "* * * * * ?", null, null));
        assertRefused("【cron】 Not Be Empty!", () -> QuartzApi.createCronTask(dataSource, RecordJob.class, name, " ", null, null));
        assertNull(row(name));
        assertEquals(rows, DatabaseCore.countTask(dataSource, null));
    }

    private static void assertRefused(String message, Executable create) {
        // Any Exception type passes; only its message is compared.
        assertEquals(message, assertThrows(Exception.class, create).getMessage());
    }
}
