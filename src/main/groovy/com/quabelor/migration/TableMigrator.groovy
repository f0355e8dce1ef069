/*
 * Copies the tables that a migration mode's scripts name from the 4.1 source into the 5.0 target.
 * A script is a text file with one table name a line, looked up in the script directories in
 * order and then in DEFAULT_SCRIPT_DIR. The target tables' constraints, indexes and triggers are
 * disabled through DatabaseJanitor before the copy and enabled after it. Each table gets the
 * columns that both schemas hold, through the database link when there is one, else paged over
 * JDBC in the order of the 4.1 primary key.
 */
package com.quabelor.migration

import com.google.common.base.Stopwatch
import com.quabelor.database.metadata.SchemaReader
import com.quabelor.migration.util.XSql
import groovy.util.logging.Log4j

@Log4j
class TableMigrator {

    static final String DEFAULT_SCRIPT_DIR = 'src/dist/config/scripts'
    static final String NODE_ENGINE_SCRIPT = 'node_engine.txt'
    static final int PAGE_SIZE = 1000

    /**
     * The scripts each mode runs, in order.
     */
    enum MigrationMode {
        ALL(['system.txt', 'node_engine.txt', 'runtime.txt', 'revision.txt', 'archive.txt']),
        SYSTEM(['system.txt', 'node_engine.txt']),
        RUNTIME(['system.txt', 'node_engine.txt', 'runtime.txt']),
        REV(['revision.txt']),
        ARC(['archive.txt'])

        final List<String> scripts

        MigrationMode(List<String> scripts) {
            this.scripts = scripts
        }
    }

    private final boolean excludeNodeEngineTables
    private final XSql source
    private final XSql target
    private final String targetUser
    private final Map schema41
    private final Map schema50
    private final List<String> scriptDirs
    private final List<String> customScripts

    /**
     * Table names mapped to their copy time and rows, beside the janitor's failure maps under
     * DISABLE and ENABLE.
     */
    Map timingResults = [:]

    TableMigrator(boolean excludeNodeEngineTables, XSql source, String sourceUser, XSql target, String targetUser,
                  Map schema41, Map schema50, List<String> scriptDirs, List<String> customScripts) {
        this.excludeNodeEngineTables = excludeNodeEngineTables
        this.source = source
        this.target = target
        this.targetUser = targetUser
        this.schema41 = schema41
        this.schema50 = schema50
        this.scriptDirs = scriptDirs
        this.customScripts = customScripts
    }

    /**
     * Custom scripts, when given, replace the mode's; -e drops the node and engine script from
     * either list.
     */
    void migrate(MigrationMode mode) {
        DatabaseType type = DatabaseType.getInstance(target, targetUser)
        type.setTargetSchema(schema50)
        List<String> scripts = (customScripts ?: mode.scripts) - (excludeNodeEngineTables ? [NODE_ENGINE_SCRIPT] : [])
        List<String> tables = scripts.collectMany { readScript(it) }
        log.info("Migrating tables: ${tables}")

        DatabaseJanitor janitor = new DatabaseJanitor(target, tables as Set, targetUser)
        timingResults.DISABLE = janitor.alterTableTriggersIndexesAndConstraints(false)
        tables.each { copyTable(type, it) }
        timingResults.ENABLE = janitor.alterTableTriggersIndexesAndConstraints(true)
    }

    private List<String> readScript(String name) {
        List<String> dirs = scriptDirs + DEFAULT_SCRIPT_DIR
        File script = dirs.collect { new File(it, name) }.find { it.exists() }
        if (!script) {
            throw new FileNotFoundException("Could not find script ${name} in ${dirs}")
        }
        script.readLines()*.trim().findAll()
    }

    private void copyTable(DatabaseType type, String table) {
        Stopwatch stopwatch = new Stopwatch().start()
        List<String> columns = schema41.TABLES[table].columns.keySet().findAll { schema50.TABLES[table].columns.containsKey(it) } as List
        String columnList = columns.join(', ')
        int rows = 0
        // One connection for the whole table, so session statements such as the pre-insert action
        // apply to the inserts.
        target.cacheConnection {
            String preInsert = type.preInsertDbActions(target, table)
            if (preInsert) target.execute(preInsert)
            if (type.hasDatabaseLink) {
                rows = target.executeUpdate("INSERT INTO ${table} (${columnList}) SELECT ${columnList} FROM ${type.getRemoteTableName(table)}" as String)
            } else {
                String query = type.getPaginatingSelectQuery("SELECT ${columnList} FROM ${table}" as String, SchemaReader.findOrderColumns(schema41, table))
                String insert = "INSERT INTO ${table} (${columnList}) VALUES (${columns.collect { '?' }.join(', ')})"
                List page
                // Row numbers start at 1; the exclusive upper bound is bound first.
                while ((page = source.rows(query, [rows + PAGE_SIZE + 1, rows + 1]))) {
                    target.withBatch(PAGE_SIZE, insert) { ps ->
                        page.each { row -> ps.addBatch(columns.collect { row[it] }) }
                    }
                    rows += page.size()
                }
            }
            String postInsert = type.postInsertDbActions(target, table)
            if (postInsert) target.execute(postInsert)
        }
        stopwatch.stop()
        timingResults[table] = [time: stopwatch.elapsedMillis(), rows: rows]
        log.info("Copied ${rows} rows into ${table} in ${stopwatch}")
    }
}
