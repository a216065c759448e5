package util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class DataSourceUtil {

    /**
     * The caller owns the returned connection and must close it.
     */
    public static Connection getConnection(DataSource dataSource) throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * The cluster ("colony") setting, from the system property quartz.colony; null when unset.
     */
    public static String getQuartzColony() {
        return System.getProperty("quartz.colony");
    }
}
