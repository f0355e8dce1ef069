package com.quabelor.migration

import com.quabelor.database.metadata.PatchVersionChecker
import com.quabelor.database.metadata.SchemaComparator
import com.quabelor.database.metadata.SchemaReader
import com.quabelor.database.metadata.SchemaWriter
import com.quabelor.migration.util.TimingLogManager
import groovy.sql.Sql
import org.h2.tools.RunScript
import org.junit.After
import org.junit.Test

/**
 * Runs each job's main, as the README starts it, on the H2 stand-ins built from stubs/.
 */
class JobsTest {
    static final String OPTS = ';MODE=Oracle;BUILTIN_ALIAS_OVERRIDE=TRUE;SCHEMA_SEARCH_PATH=PUBLIC,ORADICT'
    List<File> written = []

    static String standIn(String name, String script) {
        new File('target/test').eachFileMatch(~/${name}\..*/) { it.delete() }
        String url = "jdbc:h2:./target/test/${name}${OPTS}"
        RunScript.execute(url, 'sa', 'sa', script, null, false)
        url
    }

    static Sql sql(String url) { Sql.newInstance(url, 'sa', 'sa') }

    static int count(String url, String table) {
        Sql db = sql(url)
        try { db.firstRow("SELECT COUNT(*) AS N FROM ${table}".toString()).N as int } finally { db.close() }
    }

    static String[] migratorArgs(String src, String tgt, String... more) {
        (['-u', 'sa', '-p', 'sa', '-r', src, '-t', 'sa', '-s', 'sa', '-l', tgt] + more.toList()) as String[]
    }

    static { new File('target/test').mkdirs() }

    /**
     * Builds both stand-ins, scrubs the target and migrates into it as the README does; returns
     * the source and target URLs, and marks the reports of the run for clean-up.
     */
    List<String> migrate(String name, String... options) {
        String src = standIn("oracle41${name}", 'stubs/oracle41.sql')
        String tgt = standIn("oracle50${name}", 'stubs/oracle50.sql')
        Set before = new File('reports').list() as Set
        DatabaseJanitor.main(migratorArgs(src, tgt))
        DatabaseMigrator.main(migratorArgs(src, tgt, options))
        written.addAll(new File('reports').listFiles().findAll { !(it.name in before) })
        [src, tgt]
    }

    @After
    void cleanUp() { written*.delete() }

    @Test
    void patchVersionCheckerPrintsTheHighestPatch() {
        String src = standIn('oracle41pv', 'stubs/oracle41.sql')
        PrintStream out = System.out
        ByteArrayOutputStream buffer = new ByteArrayOutputStream()
        System.out = new PrintStream(buffer)
        try { PatchVersionChecker.main('-u', 'sa', '-p', 'sa', '-r', src) } finally { System.out = out }
        assert buffer.toString().contains('Highest patch number: 1203')
    }

    @Test
    void schemaWriterExtractReadsBackAsTheLiveSchema() {
        String src = standIn('oracle41sw', 'stubs/oracle41.sql')
        File extract = new File('src/main/resources/ORACLE_4_1_patch_9999_extract.json')
        written << extract
        SchemaWriter.main('-u', 'sa', '-p', 'sa', '-r', src, '-v', '9999')
        File diff = new File('target/test/sw_diff.json')
        diff.delete()
        Sql db = sql(src)
        try {
            assert new SchemaComparator(db, 'sa').compareSchemas(SchemaReader.deserialize(extract), diff)
            assert !diff.exists()
            // a dropped column in the live database fails validation and is named in the diff
            db.execute('ALTER TABLE USERS DROP COLUMN FAX')
            assert !new SchemaComparator(db, 'sa').compareSchemas(SchemaReader.deserialize(extract), diff)
            assert diff.text.contains('FAX')
        } finally { db.close() }
    }

    @Test
    void tableExtractorListsTheLiveTablesLessTheExcludes() {
        String tgt = standIn('oracle50te', 'stubs/oracle50.sql')
        File includes = new File('src/main/resources/ORACLE_5_0_patch_9999_includes.json')
        written << includes
        TableExtractor.main('-u', 'sa', '-p', 'sa', '-r', tgt, '-v', '9999', '-e', '5')
        Set tables = SchemaReader.deserialize(includes).TABLES.keySet()
        assert 'ORGS' in tables && 'USERS' in tables
        assert !('DATABASECHANGELOG' in tables)
    }

    @Test
    void janitorEmptiesTheIncludedTablesOnly() {
        String src = standIn('oracle41dj', 'stubs/oracle41.sql')
        String tgt = standIn('oracle50dj', 'stubs/oracle50.sql')
        Sql db = sql(tgt)
        db.execute("INSERT INTO ORGS (ID, NAME) VALUES (7, 'seven')")
        db.close()
        DatabaseJanitor.main(migratorArgs(src, tgt))
        assert count(tgt, 'ORGS') == 0
        assert count(tgt, 'LOCALES') == 2
    }

    @Test
    void migratorCopiesTheSystemTablesAndWritesItsReports() {
        def (String src, String tgt) = migrate('dm', '-m', 'SYSTEM')
        assert ['ORGS', 'USERS', 'NODES'].every { count(tgt, it) == count(src, it) }
        // a table of more rows than one page arrives whole
        assert count(tgt, 'RECIPIENTS') == count(src, 'RECIPIENTS')
        assert count(tgt, 'RECIPIENTS') > TableMigrator.PAGE_SIZE
        assert count(tgt, 'EVENTS') == 0
        File timing = written.find { it.name.endsWith('_timing.json') }
        assert timing && timing.text.contains('"synopsis"')
    }

    @Test
    void migratorWithoutNodeEngineTablesLeavesThemEmpty() {
        def (String src, String tgt) = migrate('de', '-m', 'RUNTIME', '-e')
        assert count(tgt, 'NODES') == 0 && count(tgt, 'DEVICE_ENGINES') == 0
        assert count(tgt, 'ORGS') == 2 && count(tgt, 'EVENTS') == count(src, 'EVENTS')
    }

    @Test
    void synopsisWorksWithAndWithoutAMigrationEntry() {
        Map full = TimingLogManager.aggregateResults([SCHEMA: [VALIDATION: [time: 5]], totalTime: 20,
                MIGRATION: [totalTime: 15, copyTimes: [ORGS: [time: 3, rows: 2], USERS: [time: 4, rows: 5], DISABLE: [CONSTRAINTS: [A: 'x', B: 'y']]]]])
        assert full.validationTime == 5 && full.migrationTime == 15 && full.tables == 2 && full.rows == 7
        assert full.failures.CONSTRAINTS == 2
        Map failed = TimingLogManager.aggregateResults([SCHEMA: [VALIDATION: [time: 5]], totalTime: 6])
        assert failed.tables == 0 && failed.rows == 0
        assert TimingLogManager.format(failed)
    }
}
