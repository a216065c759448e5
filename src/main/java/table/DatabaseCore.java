/*
 * Stores and reads scheduled-job records in the quartz_task table through plain JDBC. Each public
 * method gets its own connection from the given DataSource via DataSourceUtil, builds its SQL from
 * the padded name constants, binds values as prepared-statement parameters, and hands what it
 * opened to closeDatabaseInfo in a finally block. insertQuartz and updateQuartz turn scheduling
 * arguments into a QuartzPojo through generQuartzDomain before the private insert or update writes
 * it, while the read methods turn each row back into a QuartzPojo through generDomain. The status
 * column holds strings: INIT is written on insert, later calls overwrite it, and
 * updateQuartzStartTimeAndStatus skips rows already in PAUSE or EXECUTED. Any failure is printed
 * and rethrown as a RuntimeException.
 */
package table;

import constant.Constants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

import util.DataSourceUtil;
import util.DateUtil;

/**
 * All members are static and the only fields are constants, so calls share no mutable state beyond
 * the database itself.
 */
public class DatabaseCore {
    /**
     * Names are padded with a space on each side so they can be appended next to keywords or
     * punctuation without extra separators. Code that reads a column by label calls trim() to drop
     * the padding.
     */
    private static final String TABLE_NAME = " quartz_task ";
    private static final String COLUMN_ID = " id ";
    private static final String COLUMN_JOB_CLASS_NAME = " job_classname ";
    private static final String COLUMN_JOB_NAME = " job_name ";
    private static final String COLUMN_JOB_GROUP = " job_group ";
    private static final String COLUMN_TRIGGER_NAME = " trigger_name ";
    private static final String COLUMN_TRIGGER_GROUP = " trigger_group ";
    private static final String COLUMN_START_TIME = " start_time ";
    private static final String COLUMN_END_TIME = " end_time ";
    private static final String COLUMN_UNIT = " unit ";
    private static final String COLUMN_CRON = " cron ";
    private static final String COLUMN_STATUS = " status ";
    private static final String COLUMN_LAST_EXECUTE_START_TIME = " last_execute_start_time ";
    private static final String COLUMN_LAST_EXECUTE_END_TIME = " last_execute_end_time ";
    private static final String COLUMN_DESCRIPTION = " description ";
    /**
     * Unlike the other names this one has no padding, so it joins "(*)" directly into count(*).
     * COLUMN_NUM then follows as the alias, giving " SELECT count(*) num FROM quartz_task ".
     */
    private static final String COLUMN_COUNT = "count";
    private static final String COLUMN_NUM = " num ";
    private static final String COLUMN_DATA = " data ";
    /**
     * Keywords are padded the same way, so any two constants can be appended one after the other
     * and still be separated by a space.
     */
    private static final String INSERT_KEYWORD = " INSERT INTO ";
    private static final String UPDATE_KEYWORD = " UPDATE ";
    private static final String SELECT_KEYWORD = " SELECT ";
    private static final String FROM_KEYWORD = " FROM ";
    private static final String AS_KEYWORD = " AS ";
    private static final String VALUE_KEYWORD = " VALUES ";
    private static final String SET_KEYWORD = " SET ";
    private static final String WHERE_KEYWORD = " WHERE ";
    private static final String AND_KEYWORD = " AND ";
    private static final String NOT_IN_KEYWORD = " NOT IN ";
    private static final String LIKE_KEYWORD = " LIKE ";
    private static final String LIMIT_KEYWORD = " LIMIT ";

    /**
     * 插入定时任务信息
     * @param dataSource
     * @param quartzPojo
     */
    private static void insert(DataSource dataSource, QuartzPojo quartzPojo){
        Connection conn = null;
        PreparedStatement pstm = null;
        try {
            conn = DataSourceUtil.getConnection(dataSource);
            // The column order here must match the bind indexes 1 to 11 below. Adding a column
            // means adding a "?" and shifting every later index. The id column is not written by
            // this statement.
            StringBuilder insertSql = new StringBuilder(INSERT_KEYWORD);
            insertSql.append(TABLE_NAME).append("(")
                    .append(COLUMN_JOB_CLASS_NAME).append(",")
                    .append(COLUMN_JOB_NAME).append(",")
                    .append(COLUMN_JOB_GROUP).append(",")
                    .append(COLUMN_TRIGGER_NAME).append(",")
                    .append(COLUMN_TRIGGER_GROUP).append(",")
                    .append(COLUMN_START_TIME).append(",")
                    .append(COLUMN_END_TIME).append(",")
                    .append(COLUMN_UNIT).append(",")
                    .append(COLUMN_CRON).append(",")
                    .append(COLUMN_STATUS).append(",")
                    .append(COLUMN_DESCRIPTION).append(")")
                    .append(VALUE_KEYWORD).append("(?,?,?,?,?,?,?,?,?,?,?)");
            pstm = conn.prepareStatement(insertSql.toString());
            pstm.setString(1, quartzPojo.getJobClassName());
            pstm.setString(2, quartzPojo.getJobName());
            pstm.setString(3, quartzPojo.getJobGroup());
            pstm.setString(4, quartzPojo.getTriggerName());
            pstm.setString(5, quartzPojo.getTriggerGroup());
            pstm.setString(6, quartzPojo.getStartTime());
            pstm.setString(7, quartzPojo.getEndTime());
            pstm.setInt(8, quartzPojo.getUnit());
            pstm.setString(9, quartzPojo.getCron());
            // Status is bound as the literal INIT, not taken from the pojo, so every newly
            // inserted row starts in INIT whatever status quartzPojo holds.
            pstm.setString(10, "INIT");
            pstm.setString(11, quartzPojo.getDescription());
            pstm.execute();
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Only a prepared statement was opened, so it goes in the first slot and the
            // result-set and statement slots are null.
            closeDatabaseInfo(pstm, null, null, conn);
        }
    }

    /**
     * 更新定时任务信息
     * @param dataSource
     * @param quartzPojo
     */
    private static void update(DataSource dataSource, QuartzPojo quartzPojo) {
        Connection conn = null;
        PreparedStatement pstm = null;
        try {
            conn = DataSourceUtil.getConnection(dataSource);
            StringBuilder updateSql = new StringBuilder(UPDATE_KEYWORD);
            // Every column is rewritten from the pojo, and rows are matched on job_name.
            // Parameters 2 and 12 both bind getJobName(), so this method cannot rename a job, and
            // it updates every row that shares the name.
            updateSql.append(TABLE_NAME).append(SET_KEYWORD)
                    .append(COLUMN_JOB_CLASS_NAME).append("=").append("?").append(",")
                    .append(COLUMN_JOB_NAME).append("=").append("?").append(",")
                    .append(COLUMN_JOB_GROUP).append("=").append("?").append(",")
                    .append(COLUMN_TRIGGER_NAME).append("=").append("?").append(",")
                    .append(COLUMN_TRIGGER_GROUP).append("=").append("?").append(",")
                    .append(COLUMN_START_TIME).append("=").append("?").append(",")
                    .append(COLUMN_END_TIME).append("=").append("?").append(",")
                    .append(COLUMN_UNIT).append("=").append("?").append(",")
                    .append(COLUMN_CRON).append("=").append("?").append(",")
                    .append(COLUMN_STATUS).append("=").append("?").append(",")
                    .append(COLUMN_DESCRIPTION).append("=").append("?")
                    .append(WHERE_KEYWORD)
                    .append(COLUMN_JOB_NAME).append("=").append("?");
            pstm = conn.prepareStatement(updateSql.toString());
            pstm.setString(1, quartzPojo.getJobClassName());
            pstm.setString(2, quartzPojo.getJobName());
            pstm.setString(3, quartzPojo.getJobGroup());
            pstm.setString(4, quartzPojo.getTriggerName());
            pstm.setString(5, quartzPojo.getTriggerGroup());
            pstm.setString(6, quartzPojo.getStartTime());
            pstm.setString(7, quartzPojo.getEndTime());
            pstm.setInt(8, quartzPojo.getUnit());
            pstm.setString(9, quartzPojo.getCron());
            // Here status comes from the pojo. Through updateQuartz it is always INIT, set by
            // generQuartzDomain, so editing a job puts it back into INIT.
            pstm.setString(10, quartzPojo.getStatus());
            pstm.setString(11, quartzPojo.getDescription());
            pstm.setString(12, quartzPojo.getJobName());
            pstm.execute();
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            closeDatabaseInfo(pstm, null, null, conn);
        }
    }

    /**
     * 由JobName更新定时任务的最近执行时间以及状态
     * @param dataSource
     * @param jobName
     * @return
     */
    public static synchronized boolean updateQuartzStartTimeAndStatus(DataSource dataSource, String jobName, String lastExecuteStartTime, String status) {
        // The method is synchronized on the class, which serializes calls to it within this JVM
        // only. Other methods and other processes can still change the row at the same time.
        Connection conn = null;
        PreparedStatement pstm = null;
        try {
            conn = DataSourceUtil.getConnection(dataSource);
            StringBuilder updateSql = new StringBuilder(UPDATE_KEYWORD);
            // PAUSE and EXECUTED are placed in the SQL as quoted literals, not bound parameters. A
            // row in either state is left unchanged by this call.
            updateSql.append(TABLE_NAME).append(SET_KEYWORD)
                    .append(COLUMN_LAST_EXECUTE_START_TIME).append("=").append("?").append(",")
                    .append(COLUMN_STATUS).append("=").append("?")
                    .append(WHERE_KEYWORD)
                    .append(COLUMN_JOB_NAME).append("=").append("?")
                    .append(AND_KEYWORD)
                    .append(COLUMN_STATUS).append(NOT_IN_KEYWORD).append("(")
                    .append("'").append("PAUSE").append("'")
                    .append(",")
                    .append("'").append("EXECUTED").append("'")
                    .append(")");
            pstm = conn.prepareStatement(updateSql.toString());
            pstm.setString(1, lastExecuteStartTime);
            pstm.setString(2, status);
            pstm.setString(3, jobName);
            // Returns true only when at least one row matched. For example, for a job in PAUSE or
            // a name with no row, executeUpdate gives 0 and the method returns false, so the
            // caller can tell whether the start was recorded.
            return pstm.executeUpdate() > 0;
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            closeDatabaseInfo(pstm, null, null, conn);
        }
    }

    /**
     * 由JobName更新定时任务的最后执行时间及状态
     * @param dataSource
     * @param jobName
     * @param lastExecuteEndTime
     * @param status
     */
    public static void updateQuartzTaskEndTimeAndStatus(DataSource dataSource, String jobName, String lastExecuteEndTime, String status) {
        Connection conn = null;
        PreparedStatement pstm = null;
        StringBuilder updateSql = new StringBuilder();
        // A null, empty or whitespace-only status means only the end time is written and the
        // current status is kept.
        boolean updateStatus = StringUtils.isNotBlank(status);
        try {
            // The SQL is built before a connection is taken, so the text is complete by the time
            // it is prepared.
            updateSql.append(UPDATE_KEYWORD).append(TABLE_NAME).append(SET_KEYWORD);
            if(updateStatus) {
                updateSql.append(COLUMN_LAST_EXECUTE_END_TIME).append("=").append("?").append(",")
                        .append(COLUMN_STATUS).append("=").append("?");
            } else {
                updateSql.append(COLUMN_LAST_EXECUTE_END_TIME).append("=").append("?");
            }
            updateSql.append(WHERE_KEYWORD)
                    .append(COLUMN_JOB_NAME).append("=").append("?");
            conn = DataSourceUtil.getConnection(dataSource);
            pstm = conn.prepareStatement(updateSql.toString());
            // The bind indexes shift with the SQL branch: with a status the job name is parameter
            // 3, without one it is parameter 2. Both if blocks must change together.
            if(updateStatus) {
                pstm.setString(1, lastExecuteEndTime);
                pstm.setString(2, status);
                pstm.setString(3, jobName);
            } else {
                pstm.setString(1, lastExecuteEndTime);
                pstm.setString(2, jobName);
            }
            pstm.execute();
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            closeDatabaseInfo(pstm, null, null, conn);
        }
    }

    /**
     * 更新定时任务状态
     * @param dataSource
     * @param jobName
     * @param status
     */
    public static void updateQuartzTaskStatus(DataSource dataSource, String jobName, String status) {
        Connection conn = null;
        PreparedStatement pstm = null;
        try {
            conn = DataSourceUtil.getConnection(dataSource);
            StringBuilder updateSql = new StringBuilder();
            // Unlike updateQuartzStartTimeAndStatus, this has no status filter, so it overwrites
            // any status, including PAUSE and EXECUTED.
            updateSql.append(UPDATE_KEYWORD).append(TABLE_NAME).append(SET_KEYWORD)
                    .append(COLUMN_STATUS).append("=").append("?")
                    .append(WHERE_KEYWORD)
                    .append(COLUMN_JOB_NAME).append("=").append("?");
            pstm = conn.prepareStatement(updateSql.toString());
            pstm.setString(1, status);
            pstm.setString(2, jobName);
            pstm.execute();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            closeDatabaseInfo(pstm, null, null, conn);
        }
    }

    /**
     * 由JobName查询定时任务
     * @param dataSource
     * @param jobName
     * @return
     */
    public static QuartzPojo getTaskByJobName(DataSource dataSource, String jobName) {
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        QuartzPojo quartzPojo = null;
        try {
            conn = DataSourceUtil.getConnection(dataSource);
            StringBuilder selectSql = new StringBuilder();
            selectSql.append(SELECT_KEYWORD)
                    .append("*")
                    .append(FROM_KEYWORD)
                    .append(TABLE_NAME)
                    .append(WHERE_KEYWORD)
                    .append(COLUMN_JOB_NAME)
                    .append("=")
                    .append("?");
            st = conn.prepareStatement(selectSql.toString());
            st.setString(1, jobName);
            rs = st.executeQuery();
            // Each row overwrites the previous result, so when several rows share the job name the
            // last one returned wins. With no matching row the method returns null.
            while(rs.next()) {
                quartzPojo = generDomain(rs);

            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // st is a PreparedStatement passed in the Statement slot, together with the result
            // set. The prepared-statement slot stays null.
            closeDatabaseInfo(null, rs, st, conn);
        }
        return quartzPojo;
    }

    public static List<QuartzPojo> searchTask(DataSource dataSource, String keyword, int pageNum, int pageSize) {
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        List<QuartzPojo> quartzPojoList  = new ArrayList<>();
        try {
            StringBuilder selectSql = new StringBuilder();
            selectSql.append(SELECT_KEYWORD)
                    .append("*")
                    .append(FROM_KEYWORD)
                    .append(TABLE_NAME);
            // A blank keyword adds no WHERE clause, so every row is paged through.
            if(StringUtils.isNotBlank(keyword)) {
                selectSql.append(WHERE_KEYWORD)
                        .append(COLUMN_JOB_NAME)
                        .append(LIKE_KEYWORD)
                        .append("?");
            }
            // The LIMIT text is built from two ints, not bound as a parameter. For example, page 3
            // of size 10 appends " LIMIT 20,10".
            selectSql.append(LIMIT_KEYWORD)
                    .append(DatabaseCore.calculateStartRowAndRowCount(pageNum, pageSize));
            conn = DataSourceUtil.getConnection(dataSource);
            st = conn.prepareStatement(selectSql.toString());
            if(StringUtils.isNotBlank(keyword)) {
                // The keyword is wrapped in % for a substring match. A % or _ inside the keyword
                // also acts as a LIKE wildcard.
                st.setString(1, "%" + keyword + "%");
            }
            rs = st.executeQuery();
            while(rs.next()) {
                quartzPojoList.add(generDomain(rs));
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            closeDatabaseInfo(null, rs, st, conn);
        }
        return quartzPojoList;
    }

    public static int countTask(DataSource dataSource, String keyword) {
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        int count = 0;
        try {
            StringBuilder countSql = new StringBuilder();
            // The optional filter below is the same as the one in searchTask, so the total matches
            // the list being paged.
            countSql.append(SELECT_KEYWORD)
                    .append(COLUMN_COUNT)
                    .append("(*)")
                    .append(COLUMN_NUM)
                    .append(FROM_KEYWORD)
                    .append(TABLE_NAME);
            if(StringUtils.isNotBlank(keyword)) {
                countSql.append(WHERE_KEYWORD)
                        .append(COLUMN_JOB_NAME)
                        .append(LIKE_KEYWORD)
                        .append("?");
            }
            conn = DataSourceUtil.getConnection(dataSource);
            st = conn.prepareStatement(countSql.toString());
            if(StringUtils.isNotBlank(keyword)) {
                st.setString(1, "%" + keyword + "%");
            }
            rs = st.executeQuery();
            while(rs.next()) {
                // The value is read through the alias num, which trim() turns into the label
                // "num". count(*) returns one row, so count is only 0 if that row reports 0.
                count = rs.getInt(COLUMN_NUM.trim());
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            closeDatabaseInfo(null, rs, st, conn);
        }
        return count;
    }

    public static void insertQuartz(DataSource dataSource, Class jobClazz, String jobName, String jobGroupName, String triggerName,
                                    String triggerGroupName, LocalDateTime jobStartDate, LocalDateTime jobEndDate, Integer executeUnit,
                                    String cron, String description){
        // Both write paths build the pojo the same way, so insert and update always store the same
        // derived start, end, unit and cron values.
        DatabaseCore.insert(dataSource, generQuartzDomain(jobClazz, jobName, jobGroupName, triggerName,
                triggerGroupName, jobStartDate, jobEndDate, executeUnit, cron, description));
    }

    public static void updateQuartz(DataSource dataSource, Class jobClazz, String jobName, String jobGroupName, String triggerName,
                                    String triggerGroupName, LocalDateTime jobStartDate, LocalDateTime jobEndDate, Integer executeUnit,
                                    String cron, String description){
        DatabaseCore.update(dataSource, generQuartzDomain(jobClazz, jobName, jobGroupName, triggerName,
                triggerGroupName, jobStartDate, jobEndDate, executeUnit, cron, description));
    }

    private static QuartzPojo generQuartzDomain(Class jobClazz, String jobName, String jobGroupName, String triggerName,
                                                String triggerGroupName, LocalDateTime jobStartDate, LocalDateTime jobEndDate, Integer executeUnit,
                                                String cron, String description) {
        // jobClazz must not be null because its getName() is stored as the class name.
        return new QuartzPojo()
                .setJobClassName(jobClazz.getName())
                .setJobName(jobName)
                .setJobGroup(jobGroupName)
                .setTriggerName(triggerName)
                .setTriggerGroup(triggerGroupName)
                .setStartTime(StringUtils.isBlank(cron) ?  DateUtil.formatLocalDateTimeToString((jobStartDate == null ? LocalDateTime.now() : jobStartDate)) : "-")
                .setEndTime(StringUtils.isBlank(cron) ? DateUtil.formatLocalDateTimeToString((jobEndDate == null ? Constants.DEFAULT_END_TIME : jobEndDate)) : "-")
                .setUnit(executeUnit == null ? 0 : executeUnit)
                .setCron(StringUtils.isNotBlank(cron) ? cron : "-")
                .setStatus("INIT")
                .setDescription(description);
    }

    /**
     * Every column, including id and the two last-execute times, is read by its trimmed label. Any
     * read failure is printed and null is returned instead, so searchTask can add a null element
     * and getTaskByJobName can return null.
     */
    private static QuartzPojo generDomain(ResultSet rs) {
        try {
            return new QuartzPojo()
                    .setId(rs.getString(COLUMN_ID.trim()))
                    .setJobClassName(rs.getString(COLUMN_JOB_CLASS_NAME.trim()))
                    .setJobName(rs.getString(COLUMN_JOB_NAME.trim()))
                    .setJobGroup(rs.getString(COLUMN_JOB_GROUP.trim()))
                    .setTriggerName(rs.getString(COLUMN_TRIGGER_NAME.trim()))
                    .setTriggerGroup(rs.getString(COLUMN_TRIGGER_GROUP.trim()))
                    .setStartTime(rs.getString(COLUMN_START_TIME.trim()))
                    .setEndTime(rs.getString(COLUMN_END_TIME.trim()))
                    .setUnit(rs.getInt(COLUMN_UNIT.trim()))
                    .setCron(rs.getString(COLUMN_CRON.trim()))
                    .setLastExecuteStartTime(rs.getString(COLUMN_LAST_EXECUTE_START_TIME.trim()))
                    .setLastExecuteEndTime(rs.getString(COLUMN_LAST_EXECUTE_END_TIME.trim()))
                    .setStatus(rs.getString(COLUMN_STATUS.trim()))
                    .setDescription(rs.getString(COLUMN_DESCRIPTION.trim()));
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resources are closed in the order prepared statement, result set, statement, connection, and
     * any null slot is skipped, which lets callers pass only what they opened.
     */
    private static void closeDatabaseInfo(PreparedStatement pstm, ResultSet rs, Statement st, Connection conn) {
        if(pstm != null) {
            try {
                pstm.close();
            } catch(SQLException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        if(rs != null) {
            try {
                rs.close();
            } catch(SQLException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        if(st != null) {
            try {
                st.close();
            } catch(SQLException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        if(conn != null) {
            try {
                conn.close();
            } catch(SQLException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Builds the text placed after LIMIT as "startRow,rowCount". A page number of zero or less gives
     * "0,0". Page 3 with size 10 gives startRow (3 - 1) * 10 = 20 and rowCount 10, so the
     * result is "20,10".
     */
    private static String calculateStartRowAndRowCount(int pageNum, int pageSize) {
        // With page 1 the start row is (1 - 1) * pageSize = 0, so the first page begins at the
        // first row.
        int startRow = pageNum > 0 ? (pageNum - 1) * pageSize : 0;
        // When pageNum is 0 or below, pageSize is multiplied by zero, so no row is read.
        int rowCount = pageSize * (pageNum > 0 ? 1 : 0);
        return startRow + "," + rowCount;
    }
}
