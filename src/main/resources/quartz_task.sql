CREATE TABLE IF NOT EXISTS quartz_task (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    job_classname VARCHAR(255) NOT NULL,
    job_name VARCHAR(200) NOT NULL,
    job_group VARCHAR(200) NOT NULL,
    trigger_name VARCHAR(200) NOT NULL,
    trigger_group VARCHAR(200) NOT NULL,
    start_time VARCHAR(19),
    end_time VARCHAR(19),
    unit INT,
    cron VARCHAR(120),
    status VARCHAR(16),
    last_execute_start_time VARCHAR(19),
    last_execute_end_time VARCHAR(19),
    description VARCHAR(500)
);
