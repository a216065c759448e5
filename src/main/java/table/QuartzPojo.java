/*
 * Holds one task row as strings and numbers, with Lombok generating accessors, equals, hashCode,
 * toString and setters that return the object for chaining.
 */
package table;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One row of the quartz_task table.
 */
@Data
@Accessors(chain = true)
public class QuartzPojo {
    private String id;
    private String jobClassName;
    private String jobName;
    private String jobGroup;
    private String triggerName;
    private String triggerGroup;
    /**
     * Cron tasks store "-" here and in endTime.
     */
    private String startTime;
    private String endTime;
    private Integer unit;
    private String cron;
    private String lastExecuteStartTime;
    private String lastExecuteEndTime;
    private String status;
    private String description;
}
