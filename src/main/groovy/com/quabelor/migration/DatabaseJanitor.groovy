/*
 * Empties the tables named in an include configuration and, around that delete, turns constraints,
 * indexes and triggers off and back on in a target database. The work runs as disable, then scrub,
 * then enable, in the order that main calls them. Each alter step first tries one bulk statement
 * from the DatabaseType dialect. If that throws SQLException, it falls back to per-table
 * statements and collects the failures instead of aborting. DB2 takes its own branches:
 * constraints are altered one by one, indexes are skipped, and triggers are dropped and recreated.
 */
package com.quabelor.migration

import com.google.common.base.Stopwatch
import com.quabelor.database.metadata.Index
import com.quabelor.migration.util.JsonUtil
import com.quabelor.migration.util.RelativeFileLoader
import com.quabelor.migration.util.TimingLogManager
import groovy.sql.Sql
import groovyx.gpars.GParsPool
import java.sql.SQLException
import org.apache.log4j.Logger
import org.apache.log4j.Priority

/**
 * Delete all table data for tables that will be migrated based on the include.json configuration.
 *
 */
public class DatabaseJanitor {

    Sql sql

    String user

    DatabaseType type

    /**
     * Table names to scrub; they also scope the per-table fallbacks for constraints, triggers and
     * indexes.
     */
    Set<String> tables

    private static final transient Logger log = Logger.getLogger(DatabaseJanitor)

    /**
     * Set up the janitor for the given tables
     *
     * @param sql - Sql to the database
     * @param user - User schema
     */
    public DatabaseJanitor(Sql sql, def tables, String user) {
        this.sql = sql
        this.user = user
        // The dialect is resolved once here, and every later query is built from it, so the Sql
        // connection and the dialect must refer to the same database.
        this.type = DatabaseType.getInstance(sql, user)
        this.tables = tables
    }

    /**
     * Scrub the tables in the database
     * @return map of table names to the number of deleted rows
     */
    public Map scrubTables() {
        // Synchronized because the parallel closures below write into this map at the same time.
        Map results =  [:].asSynchronized()
        // Pool size is a quarter of the table count, with a floor of 20, so 100 tables give 25
        // threads and 40 tables give 20; a fractional quarter such as 25.25 truncates to 25.
        GParsPool.withPool(Math.max((tables.size() / 4) as int, 20)) {
            tables.eachParallel {table ->
                int deleteCount = sql.executeUpdate(type.getScrubTableQuery(table))
                // Keyed by table name; the value is the update count that executeUpdate returns
                // for the scrub statement.
                results[table] = deleteCount
                log.debug("Number of rows deleted from ${table} = ${deleteCount}")
            }
        }

        return results
    }

    /**
     * Alter the triggers and indexes and constraints on the sql
     * @param enabled - whether to enable or disable them
     * @return map of error types (INDEXES, CONSTRAINTS, TRIGGERS) to maps of failed items and their error messages
     */
    public Map<String, Map<String, Throwable>> alterTableTriggersIndexesAndConstraints(Boolean enabled) {
        Map errorMap = [:]
        // Constraints are disabled before indexes and re-enabled after them, so the two passes
        // mirror each other. Triggers are handled last in both directions.
        if (enabled) {
            errorMap.put(TimingLogManager.ErrorMapTypes.INDEXES.name(), alterTableIndexes(true))
            errorMap.put(TimingLogManager.ErrorMapTypes.CONSTRAINTS.name(), alterTableConstraints(true))
            errorMap.put(TimingLogManager.ErrorMapTypes.TRIGGERS.name(), alterTableTriggers(true))
        } else {
            errorMap.put(TimingLogManager.ErrorMapTypes.CONSTRAINTS.name(), alterTableConstraints(false))
            errorMap.put(TimingLogManager.ErrorMapTypes.INDEXES.name(), alterTableIndexes(false))
            errorMap.put(TimingLogManager.ErrorMapTypes.TRIGGERS.name(), alterTableTriggers(false))
        }

        return errorMap
    }

    private Map alterTableConstraints(Boolean enabled) {
        String operation = determineEnabledString(enabled)
        if(log.isEnabledFor(Priority.INFO)) log.info("${operation} the table constraints")

        Map badConstraints = [:]
        // On DB2 the bulk statement is never tried. Constraints are walked per table over the
        // wider set from getAllTables, not just the included tables.
        if (type.toString().equals(DatabaseType.DB2)) {
            log.warn("DB2 does not allow bulk operations on constraints. Attempting to alter individually.")
            getAllTables().each { table ->
                badConstraints.putAll(alterTableConstraintsIndividually(table, enabled))
            }
        } else {
            try {
                sql.execute(type.getBulkAlterConstraintQuery(enabled))
            } catch (SQLException sqle) {
                log.warn("Failed to bulk alter constraints. Attempting to alter individually.")
                // The fallback covers only the included tables. Failures are merged by constraint
                // name, so a name that repeats across tables keeps only its last message.
                tables.each { table ->
                    badConstraints.putAll(alterTableConstraintsIndividually(table, enabled))
                }
            }
        }

        badConstraints.each { constraintName, exception ->
            log.warn("${constraintName} failed to ${operation} due to the following:  ${exception}")
        }

        return badConstraints
    }

    private Set<String> getAllTables() {
        Map excludes = JsonUtil.slurpFile(RelativeFileLoader.loadResource("5_0_patch_5_excludes.json"))
        // Set addition removes duplicates, so a table in both files is visited once. The excludes
        // resource must hold a TABLES map whose keys are table names.
        return excludes.TABLES.keySet() + tables
    }

    /**
     * Each constraint row returned for the table is altered on its own. A SQLException is stored
     * as its message under the constraint name, and the loop goes on to the next row.
     */
    public Map alterTableConstraintsIndividually(String table, boolean enabled) {
        Map badConstraints = [:]
        sql.eachRow(type.getTableConstraintQuery(table, enabled)) {row ->
            try {
                sql.execute(type.getAlterConstraintQuery(table, row.constraintName, enabled))
            } catch (SQLException sqle2) {
                badConstraints.put(row.constraintName, sqle2.message)
            }
        }
        return badConstraints
    }

    private Map alterTableTriggers(Boolean enabled) {
        if(log.isEnabledFor(Priority.INFO)) log.info("${determineEnabledString(enabled)} the table triggers")

        Map badTriggers = [:]
        // DB2 triggers cannot be toggled, so disabling drops them and enabling restores them
        // through the dialect. This branch always returns an empty failure map.
        if (type.toString().equals(DatabaseType.DB2)) {
            if (enabled) {
                log.warn("DB2 does not allow triggers to be disabled or enabled, recreating triggers instead.")
                type.restoreTriggers(sql)
            } else {
                log.warn("DB2 does not allow triggers to be disabled or enabled, dropping triggers instead.")
                type.dropTriggers(sql)
            }
            return badTriggers
        }

        try {
            sql.execute(type.getBulkAlterTriggersQuery(enabled))
        } catch (SQLException sqle) {
            // Per-table fallback after the bulk statement fails; failures here are keyed by table
            // name, not trigger name.
            tables.each { table ->
                try {
                    sql.execute(type.getAlterTriggersQuery(table, enabled))
                } catch (SQLException sqle2) {
                    badTriggers.put(table, sqle2.message)
                }
            }
        }
        return badTriggers
    }


    private Map alterTableIndexes(Boolean enabled) {
        String operation = determineEnabledString(enabled)
        if(log.isEnabledFor(Priority.INFO)) log.info("${operation} the table indexes")

        // DB2 indexes are left untouched, so this reports no failures.
        if (type.toString().equals(DatabaseType.DB2)) {
            log.warn("DB2 does not allow indexes to be disabled, skipping.")
            return [:]
        }

        Map badIndexes = [:]
        try {
            sql.execute(type.getBulkAlterIndexQuery(enabled))
        } catch (SQLException sqle) {
            if(log.isEnabledFor(Priority.WARN)) log.warn("Failed to alter table indexes in bulk, proceeding with individual operations. Error was: ${sqle.message}")
            // Each table's non-unique indexes are tried individually, and their failures are
            // merged under the index name.
            tables.each { table ->
                badIndexes.putAll(alterTableIndexesIndividually(table, enabled))
            }
        }

        badIndexes.each { String indexName, exception ->
            log.warn("${indexName} failed to ${operation} due to the following:  ${exception}")
        }

        return badIndexes
    }

    private Map alterTableIndexesIndividually(String table, boolean enabled) {
        Map badIndexes = [:]
        // Named parameters restrict the query to NONUNIQUE indexes of the one table.
        sql.eachRow(type.getUserTableIndexesQuery(), [index_type: Index.IndexType.NONUNIQUE.toString(), table_name: table]) {row ->
            //Primary key indexes are only altered on Oracle
            try {
                // Primary key indexes are skipped unless the target is Oracle; on other databases
                // only non-primary-key indexes are altered.
                if (type.toString().equals(DatabaseType.ORACLE) || !row.isPrimaryKey) {
                    sql.execute(type.getAlterIndexQuery(table, row.indexName, enabled))
                }
            } catch (SQLException sqle2) {
                badIndexes.put(row.indexName, sqle2.message)
            }
        }

        return badIndexes
    }

    private String determineEnabledString(boolean enabled) {
        return enabled ? 'Enable' : 'Disable'
    }

    public static void main(String... args) {
        DatabaseMigrator.configureLog4J()
        CliBuilder cli = DatabaseMigrator.configureCLI()
        cli.h(longOpt: 'help', 'Print usage')

        def options = cli.parse(args)
        // A falsy parse result ends the run without doing any work.
        if (!options) {
            return
        }
        if (options.h) {
            cli.usage()
            return
        }

        DatabaseMigrator migrator = new DatabaseMigrator(options.url, options.username, options.password, options.targeturl, options.targetusername, options.targetpassword)
        // The dialect selects which resource holds the include list, through its string form in
        // the file name.
        DatabaseType type = DatabaseType.getInstance(options.targeturl, options.username)

        Reader includesFile = RelativeFileLoader.loadResource("${type}_5_0_patch_5_includes.json")

        Stopwatch stopwatch = new Stopwatch()
        Stopwatch overallStopwatch = new Stopwatch()
        overallStopwatch.start()

        Map includes = JsonUtil.slurpFile(includesFile)
        type.setTargetSchema(includes)
        DatabaseJanitor janitor = new DatabaseJanitor(migrator.target, includes.TABLES.keySet(), options.targetusername)

        stopwatch.start()
        // Constraints, indexes and triggers are disabled before scrubbing, and the returned
        // failure maps are not inspected here.
        janitor.alterTableTriggersIndexesAndConstraints(false)
        stopwatch.stop()
        if(log.isEnabledFor(Priority.INFO)) log.info("Disabling triggers, indexes, and constraints on empty tables time is: " + stopwatch)

        // reset() clears the elapsed time so that each phase is timed on its own, while
        // overallStopwatch keeps running across all three.
        stopwatch.reset().start()
        janitor.scrubTables()
        stopwatch.stop()
        if(log.isEnabledFor(Priority.INFO)) log.info("Scrubbing tables time is: " + stopwatch)

        stopwatch.reset().start()
        // Re-enabling runs even if some items failed to disable; any failures are only logged
        // inside the alter methods.
        janitor.alterTableTriggersIndexesAndConstraints(true)
        stopwatch.stop()
        if(log.isEnabledFor(Priority.INFO)) log.info("Turn on triggers, indexes, and constraints time is: " + stopwatch)

        overallStopwatch.stop()
        if(log.isEnabledFor(Priority.INFO)) log.info("Overall time is: " + overallStopwatch)
    }
}
