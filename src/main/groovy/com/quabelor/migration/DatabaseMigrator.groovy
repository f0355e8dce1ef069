/*
 * Command-line entry point and driver for copying data from a source database into a target
 * database, after checking that the source schema matches an expected layout. main parses the
 * public and hidden options and builds a DatabaseMigrator over two pooled data sources. With -c it
 * then sets up a database link and a remote login on the target; it hands off to migrate. migrate finds
 * a version mapping, compares the live source schema against the expected extract, and runs
 * TableMigrator only when the comparison passes or failures are ignored. It always ends by logging
 * pool statistics and writing a timing report into the reports directory.
 */
package com.quabelor.migration

import com.google.common.base.Stopwatch
import com.quabelor.database.metadata.MigrationVersionInfo
import com.quabelor.database.metadata.SchemaComparator
import com.quabelor.database.metadata.SchemaReader
import com.quabelor.database.metadata.SchemaWriter
import com.quabelor.migration.TableMigrator.MigrationMode
import com.quabelor.migration.util.DatabaseMetaDataInfo
import com.quabelor.migration.util.ManifestVersionInfo
import com.quabelor.migration.util.RelativeFileLoader
import com.quabelor.migration.util.SystemInfo
import com.quabelor.migration.util.TimingLogManager
import com.quabelor.migration.util.TimingLogManager.MigrationPhases
import com.quabelor.migration.util.XSql

import groovy.util.logging.Log4j

import java.sql.Connection

import javax.sql.DataSource

import org.apache.commons.cli.Option
import org.apache.log4j.xml.DOMConfigurator
import org.jdbcdslog.DataSourceProxy

/**
 * Main application class that orchestrates the migration of data from a source database into a target, validating the
 * source schema layout before attempting to perform the migration.
 */
@Log4j
class DatabaseMigrator {
    /**
     * Version map resource passed to SchemaComparator.findValidMapping to choose the source and
     * target patch levels used for the expected schema files.
     */
    private static final String VERSION_MAP_FILENAME = "versionmap.xml"
    /**
     * Log4j XML file used only when the log4j.configuration system property is unset; if it does
     * not exist, logging is left unconfigured.
     */
    private static final String DEFAULT_LOG4J = 'src/dist/config/log4j.xml'
    /**
     * Relative directory for the schema diff file and the timing report; migrate throws if it is
     * missing.
     */
    private static final String REPORTS_DIR = 'reports'
    private final XSql source
    private final String sourceUser
    private final XSql target
    private final String targetUser
    private final List<String> scriptDirs

    /**
     * Wraps each data source in XSql; the user names are kept separately because schema comparison
     * and table migration need the schema owner, not just the connection.
     */
    DatabaseMigrator(DataSource sourceDataSource, String sourceUser, DataSource targetDataSource, String targetUser,
                     List<String> scriptDirs) {
        source = new XSql(sourceDataSource)
        this.sourceUser = sourceUser
        target = new XSql(targetDataSource)
        this.targetUser = targetUser

        this.scriptDirs = scriptDirs
    }

    /**
     * Convenience constructor that builds the pools itself: the source pool is read-only (the
     * createDatasource default), while the target pool is writable because it receives the data.
     */
    DatabaseMigrator(String sourceUrl, String sourceUsername, String sourcePassword, String targetUrl,
                     String targetUsername, String targetPassword, List<String> scriptDirs = []) {
        this(createDatasource(sourceUrl, sourceUsername, sourcePassword), sourceUsername,
            createDatasource(targetUrl, targetUsername, targetPassword, false), targetUsername, scriptDirs)
    }

    /**
     * Returns a pooled data source, wrapped in a jdbcdslog DataSourceProxy when the DEBUG_SQL
     * system property is present (its value is ignored) so every statement is logged.
     */
    private static DataSource createDatasource(String url, String userName, String password, boolean readOnly = true) {
        DataSource source = ConnectionPoolUtility.initializeDataSource(url, userName, password, readOnly)
        if (System.properties.containsKey('DEBUG_SQL')) {
            DataSourceProxy proxy = new DataSourceProxy()
            proxy.setTargetDSDirect(source)
            return proxy
        }
        source
    }

    /**
     * Public options shown in the usage text; all six connection options are required, so
     * CliBuilder.parse returns null when any is missing and main stops.
     */
    static CliBuilder configureCLI() {
        CliBuilder cli = new CliBuilder(usage: 'quabelor-databaseMigrator -u <username> -p <password> -r <url> -t <targetusername> -s <targetpassword> -l <targeturl>\n[-m (ALL|SYSTEM|RUNTIME|REV|ARC)]  [-e]')
        cli.with {
            u(longOpt: 'username', args: 1, argName: 'username', required: true, 'source database username(required)')
            p(longOpt: 'password', args: 1, argName: 'password', required: true, 'source database password(required)')
            r(longOpt: 'url', args: 1, argName: 'url', required: true, 'source jdbc url(required)')
            t(longOpt: 'targetusername', args: 1, argName: 'targetusername', required: true, 'target database username(required)')
            s(longOpt: 'targetpassword', args: 1, argName: 'targetpassword', required: true, 'target database password(required)')
            l(longOpt: 'targeturl', args: 1, argName: 'targeturl', required: true, 'target jdbc url(required)')
            m(longOpt: 'mode', args: 1, argName: 'mode', 'the desired mode of operation, one of: ALL, SYSTEM(default), RUNTIME, REV, ARC')
            e(longOpt: 'excludeNodeEngineTables', 'Exclude node and engine tables')
        }
        cli.header = '''
quabeLor Database Migration Tool

This tool is intended to migrate data from an quabeLor 4.1 database to a newly installed quabeLor 5.0 database.

'''
        cli.footer = '''
The following modes of operation are supported, and either one of SYSTEM or RUNTIME is always required to start:
- SYSTEM: includes recipient and system data
- RUNTIME: an extention of SYSTEM data that also includes all data related directly to events that have not been archived
- ARC: includes all archive and audit data for events that have already been archived
- REV: includes revision data based on configuration changes performed via the web user interface
- ALL: includes all of the data described in other modes

Copyright quabeLor, inc. 1994-2015
'''
        cli
    }
    /**
     * Hidden options, parsed from the arguments left over after the public parse and printed only
     * with -x; the two list options accept comma-separated values.
     */
    static CliBuilder configureInternalCLI() {
        CliBuilder cli = new CliBuilder()
        cli.with {
            x(longOpt: 'xhelp', 'Print usage')
            c(longOpt: 'createLink', 'Attempts to create a database link for the migration')
            i(longOpt: 'ignore', 'Ignore schema validation errors')
            z(longOpt: 'scriptList', args: Option.UNLIMITED_VALUES, argName: 'scriptList',
                    valueSeparator: ',' as char, 'List of the specific scripts to run, in order')
            d(longOpt: 'scriptDirs', args: Option.UNLIMITED_VALUES, argName: 'scriptDirs',
                    valueSeparator: ',' as char, 'Directories to look for scripts, absolute paths or' +
                    ' relative to the application directory. By default scripts in the config/scripts directory ' +
                    'will be used if this is not specified.')
        }
        cli
    }
    /**
     * Configures Log4j from the XML file named by log4j.configuration or from DEFAULT_LOG4J,
     * skipping configuration silently when that file is absent.
     */
    static void configureLog4J() {
        // Check the system properties for an override
        String filename = System.getProperty('log4j.configuration')
        File configFile = new File(filename ?: DEFAULT_LOG4J)

        if (configFile.exists()) {
            DOMConfigurator.configure(configFile.getAbsolutePath())
        }
    }
    /**
     * Runs option parsing, link setup (only with -c), migration and link cleanup in that order;
     * failures in link setup or migration end the JVM with exit code -1 before cleanup runs.
     */
    static void main(String... args) {
        configureLog4J()
        CliBuilder cli = configureCLI()
        OptionAccessor options = cli.parse(args)
        if (!options) {
            return
        }
        CliBuilder internalCli = configureInternalCLI()
        // options.arguments() holds whatever the public parser did not consume, so hidden options
        // must come after the public ones on the command line.
        OptionAccessor internalOptions = internalCli.parse(options.arguments())
        if (internalOptions.x) {
            cli.usage()
            internalCli.usage()
            return
        }

        DatabaseMigrator migrator = new DatabaseMigrator(options.url, options.username, options.password,
                options.targeturl, options.targetusername, options.targetpassword, internalOptions.ds ?: [])

        log.info("Connection info: URL: ${options.username}@${options.url} Target URL: ${options.targetusername}@${options.targeturl}")
        // A missing -m becomes 'No Mode', which valueOf rejects, so the run falls back to SYSTEM
        // through determineMode.
        MigrationMode mode = determineMode(options.m ?: 'No Mode')
        log.info("Running in mode: ${mode}")
        log.info("Migration will ${options.e ? 'exclude': 'include'} 4.1 nodes and device engines")
        log.trace("Running scripts: ${mode.scripts}" )

        DatabaseType databaseType = DatabaseType.getInstance(migrator.source, options.username)

        // Without -c no link is set up and the migration uses JDBC streaming.
        if (internalOptions.c) try {
            // The link-exists query returns one row per matching link, so any row means the link
            // is already present and is not created again.
            databaseType.setHasDatabaseLink((migrator.target.rows(databaseType.databaseLinkExists()).size() > 0))
            if (!databaseType.isHasDatabaseLink()) {
                migrator.target.execute(databaseType.getCreateDatabaseLink(options.username, options.password, options.url))
            }
            // remoteLoginExists() gives a query only for database types that need a remote login;
            // an empty result list is false in Groovy, so the login is created just when missing.
            if (databaseType.remoteLoginExists() && !migrator.target.rows(databaseType.remoteLoginExists())) {
                // The DB2 variant also needs the target user name to map the remote login.
                if (databaseType.getDatabase().equals('db2')) {
                    migrator.target.execute(databaseType.getCreateRemoteLoginForDb2(options.username, options.password, options.url, options.targetusername))
                } else {
                    migrator.target.execute(databaseType.getCreateRemoteLogin(options.username, options.password, options.url))
                }
            }
            // Marks the link as present whether it was found or created, so the final block drops
            // it after the migration.
            databaseType.setHasDatabaseLink(true)
            log.info("Database Link ${databaseType.getDbLinkName()} has been created")

            // Reads the source schema name through the source connection and stores it on the
            // database type for later SQL.
            databaseType.setSchemaName(migrator.source.firstRow(databaseType.getDatabaseSchema()).SCHEMA_NAME)
        } catch (Exception e) {
            log.error(e.getMessage())
            log.error("Unable to create Database Link. Creating a database link on the target server to connect to " +
                    "the source database requires special permissions to be granted.\nThe following grants should be " +
                    "added to the target database by your database administrator:\n" +
                    "${databaseType.getDatabaseGrantsString(options.targetusername)}\n" +
                    "Using JDBC Streaming for this migration.")
            // Stops here without attempting the migration when any link, login or schema lookup
            // step throws.
            System.exit(-1)
        }
        try {
            // Maps -i to ignoring validation failures, -e to excluding node and engine tables, and
            // -z to an ordered list of custom scripts.
            migrator.migrate(internalOptions.i, options.e, mode, internalOptions.zs ?: [])
        } catch (Exception e) {
            log.error("Database migration has failed due to ${e.message}")
            System.exit(-1)
        }

        // The link is dropped only after a successful migrate call; a failure here is only logged
        // because the data has already been copied.
        if (databaseType.isHasDatabaseLink()) {
            try {
                migrator.target.execute(databaseType.getDropDatabaseLink())
            } catch(Exception e) {
                log.warn("Unable to drop Database Link: ", e)
            }
        }
    }

    /**
     * Converts the -m text to a MigrationMode by exact enum name (case-sensitive), falling back to
     * SYSTEM for unknown text and for null.
     */
    static MigrationMode determineMode(String modeString) {
        MigrationMode mode = null
        try {
            mode = MigrationMode.valueOf(modeString)
        } catch (IllegalArgumentException e) {
            mode = MigrationMode.SYSTEM
            log.error("Unrecognized mode passed in, defaulting to ${mode}")
        } catch (NullPointerException e) {
            mode = MigrationMode.SYSTEM
            log.error("Unrecognized mode passed in, defaulting to ${mode}")
        }
        mode

    }

    /**
     * Validates the source schema against the expected extract for the detected version, then
     * migrates tables, recording phase timings into timingResults, which ends up as the JSON
     * timing report.
     */
    void migrate(boolean ignoreValidationFailures, boolean excludeNodeEngineTables, MigrationMode mode, List<String> customScripts = []) {
        Stopwatch stopwatch = new Stopwatch()
        Stopwatch overallStopwatch = new Stopwatch()
        Map timingResults = [:]
        timingResults.version = ManifestVersionInfo.readVersionInfo()
        log.info("Running migration application version: ${timingResults.version}")
        timingResults.systemInfo = new SystemInfo().info
        overallStopwatch.start()
        // Get the migration version information through validation
        DatabaseType databaseType = DatabaseType.getInstance(target, '')
        SchemaComparator schemaComparator = new SchemaComparator(source, sourceUser)
        MigrationVersionInfo mapping = schemaComparator.findValidMapping(source, target, databaseType,
                RelativeFileLoader.loadResource(VERSION_MAP_FILENAME), ignoreValidationFailures)
        log.info("Performing migration with the following database version information: ${mapping}")

        stopwatch.start()
        // Expected source schema extract for the source patch level found in the mapping.
        Reader expected41Extract = RelativeFileLoader.loadResource(schemaComparator.determineSourceFilename(databaseType, mapping.sourcePatch))
        File reportDir = new File(REPORTS_DIR)
        if (!reportDir.exists()) {
            throw new FileNotFoundException("Could not find reports directory : ${reportDir.getAbsolutePath()}")
        }
        // File receiving schema differences; its path is logged when validation fails.
        File diffFile = new File(reportDir, schemaComparator.determineDiffFilename(databaseType, mapping.sourcePatch))

        Map schema41 = SchemaReader.deserialize(expected41Extract)
        boolean isOK = schemaComparator.compareSchemas(schema41, diffFile)

        stopwatch.stop()
        // Groovy's Map.get(key, default) stores the empty map under the key when absent, so writes
        // to schemaResults land inside timingResults.
        Map schemaResults = timingResults.get(MigrationPhases.SCHEMA.name(), [:])
        schemaResults[MigrationPhases.VALIDATION.name()] = [time: stopwatch.elapsedMillis()]
        log.info("Schema Validation time is: " + stopwatch)
        // With -i the migration runs even when compareSchemas reported differences.
        if(isOK || ignoreValidationFailures) {
            // Read in the target information
            Reader resource = RelativeFileLoader.loadResource(schemaComparator.determineTargetFilename(databaseType, mapping.targetPatch))
            Map schema50 = SchemaReader.deserialize(resource)

            // Begin migration
            stopwatch.reset().start()
            // TableMigrator gets both the expected source schema and the target schema so it can
            // map tables between them.
            TableMigrator tableMigrator = new TableMigrator(excludeNodeEngineTables, source, sourceUser, target, targetUser, schema41,
                    schema50, scriptDirs, customScripts)
            tableMigrator.migrate(mode)
            stopwatch.stop()
            // Same get-with-default pattern: the migration phase entry is created inside
            // timingResults before being filled.
            Map migrationResults = timingResults.get(MigrationPhases.MIGRATION.name(), [:])
            migrationResults.totalTime = stopwatch.elapsedMillis()
            migrationResults.copyTimes = tableMigrator.timingResults
            log.info("Migrating tables time is: " + stopwatch)
            overallStopwatch.stop()
            timingResults.totalTime = overallStopwatch.elapsedMillis()
            log.info("Total migration time is: " + overallStopwatch)
        } else {
            overallStopwatch.stop()
            log.error("Unable to perform the database migration as the source database schema contains unexpected " +
                    "structure. For details, consult the error log at: ${diffFile.absolutePath}")
        }

        log.info("Source statistics:")
        log.info(ConnectionPoolUtility.dumpPerformanceStats(source.dataSource))
        log.info("Target statistics:")
        log.info(ConnectionPoolUtility.dumpPerformanceStats(target.dataSource))
        // The map forms of the pool statistics go into the report; the metadata below is added to
        // these maps.
        timingResults.sourceDatasource = ConnectionPoolUtility.dumpPerformanceStatsToMap(source.dataSource)
        timingResults.targetDatasource = ConnectionPoolUtility.dumpPerformanceStatsToMap(target.dataSource)

        // Database metadata is informational only, failures are ignored
        try {
            // Adds driver and database metadata to each data source entry; any exception is
            // swallowed so the report is still written.
            Connection connection = source.dataSource.connection
            timingResults.sourceDatasource.info = new DatabaseMetaDataInfo(connection.metaData).info
            connection.close()
            connection = target.dataSource.connection
            timingResults.targetDatasource.info = new DatabaseMetaDataInfo(connection.metaData).info
            connection.close()
        } catch (Exception ignored) {
        }
        timingResults.MODE = mode
        timingResults.synopsis = TimingLogManager.aggregateResults(timingResults)
        log.info(TimingLogManager.format(timingResults.synopsis))
        // Writes all collected timings, mode and synopsis as JSON into the reports directory.
        SchemaWriter.exportSchema(timingResults, new File(REPORTS_DIR, formatTimingFilename()))
    }
    /**
     * Builds a timestamped name from the pattern yyyyMMdd_HHmmss followed by _timing.json, so each
     * run writes a new file.
     */
    static String formatTimingFilename() {
        "${new Date().format('yyyyMMdd_HHmmss')}_timing.json"
    }
}
