/*
 * Builds BoneCP connection pools and reports their statistics. initializeDataSource loads the JDBC
 * driver chosen by DatabaseType and returns a configured pooled DataSource. The two dump methods
 * read that pool's statistics bean back, one as text and one as a map, and fall back when given
 * any other DataSource.
 */
package com.quabelor.migration

import com.jolbox.bonecp.BoneCPConfig
import com.jolbox.bonecp.BoneCPDataSource

import javax.sql.DataSource

class ConnectionPoolUtility {

    static DataSource initializeDataSource(String url, String username, String password, boolean readOnly = true, boolean statisticsEnabled = true) {
        // Loading the driver class first registers it with DriverManager before the pool opens any
        // connections.
        Class.forName(DatabaseType.getInstance(url, username).getDriverClass())

        BoneCPConfig config = new BoneCPConfig()

        config.setJdbcUrl(url)
        config.setUsername(username)
        config.setPassword(password)

        config.setDefaultReadOnly(readOnly)

        // monitoring stats
        config.setStatisticsEnabled(statisticsEnabled)

        // pool sizes
        config.setPoolName(username)
        config.setDefaultAutoCommit(true)
        // Three partitions of 2 to 8 connections each give at least 6 and at most 24 pooled
        // connections.
        config.setPartitionCount(3)
        config.setMaxConnectionsPerPartition(8)
        config.setMinConnectionsPerPartition(2)

        // control potential connection leaks
        config.setCloseConnectionWatch (false)

        return new BoneCPDataSource(config)
    }

    static String dumpPerformanceStats(DataSource dataSource) {
        if(dataSource instanceof BoneCPDataSource) {
            StringBuffer sb = new StringBuffer()
            // Groovy's properties map includes the bean's class entry, which is skipped so that
            // only statistic values remain.
            dataSource.pool.statistics.properties.each { key, value  ->
                if(key != "class") {
                    sb.append("${key} = ${value}").append("\n")
                }
            }
            return sb.toString()
        }
        return "No performance statistics available"
    }

    /**
     * Data sources that are not BoneCP yield an empty map rather than null.
     */
    static Map dumpPerformanceStatsToMap(DataSource dataSource) {
        Map map = [:]
        if(dataSource instanceof BoneCPDataSource) {
            dataSource.pool.statistics.properties.each { key, value  ->
                if(key != "class") {
                    map[key] = value
                }
            }
        }
        return map
    }

}
