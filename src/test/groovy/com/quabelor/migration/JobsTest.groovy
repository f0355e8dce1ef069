/*
 * Drives each command-line job's main and a few static helpers against file-based H2 databases
 * built from the stub SQL scripts. standIn wipes a database's files and reruns a script, standIns
 * builds a source and a target and scrubs the target through DatabaseJanitor.main, and migrate
 * runs DatabaseMigrator.main. Every file a test writes, including extracts under
 * src/main/resources and new files in reports, goes into written so that cleanUp deletes it after
 * each test.
 */
package com.quabelor.migration

import com.quabelor.database.metadata.PatchVersionChecker
import com.quabelor.database.metadata.SchemaComparator
import com.quabelor.database.metadata.SchemaReader
import com.quabelor.database.metadata.SchemaWriter
import com.quabelor.migration.util.RelativeFileLoader
import com.quabelor.migration.util.TimingLogManager
import groovy.json.JsonSlurper
import groovy.sql.Sql
import org.h2.tools.RunScript
import org.junit.After
import org.junit.Test

/**
 * Runs each job's main, as the README starts it, on the H2 stand-ins built from stubs/.
 */
class JobsTest {
    /**
     * Appended to every stub URL, so each database runs in H2's Oracle mode and resolves
     * unqualified names in PUBLIC, then ORADICT.
     */
    static final String OPTS = ';MODE=Oracle;BUILTIN_ALIAS_OVERRIDE=TRUE;SCHEMA_SEARCH_PATH=PUBLIC,ORADICT'
    List<File> written = []

    static String standIn(String name, String script) {
        // Deletes every file named after the database plus a dot, so each run starts from an empty
        // database rather than reopening one an earlier run left; the static block creates
        // target/test first.
        new File('target/test').eachFileMatch(~/${name}\..*/) { it.delete() }
        String url = "jdbc:h2:./target/test/${name}${OPTS}"
        // A null charset uses the default, and continueOnError false stops at the first failing
        // statement of the stub.
        RunScript.execute(url, 'sa', 'sa', script, null, false)
        url
    }

    static Sql sql(String url) { Sql.newInstance(url, 'sa', 'sa') }

    /**
     * Opens a fresh connection per call and closes it in finally; toString makes the query plain
     * text, because Groovy Sql would bind the interpolated table name of a GString as a parameter.
     */
    static int count(String url, String table) {
        Sql db = sql(url)
        try { db.firstRow("SELECT COUNT(*) AS N FROM ${table}".toString()).N as int } finally { db.close() }
    }

    /**
     * Both databases use sa/sa; the source URL follows -r, the target URL follows -l, and any test
     * options come after the fixed ones.
     */
    static String[] migratorArgs(String src, String tgt, String... more) {
        (['-u', 'sa', '-p', 'sa', '-r', src, '-t', 'sa', '-s', 'sa', '-l', tgt] + more.toList()) as String[]
    }

    static { new File('target/test').mkdirs() }

    /**
     * Builds both stand-ins and scrubs the target as the README does; returns the source and
     * target URLs.
     */
    static List<String> standIns(String name) {
        String src = standIn("oracle41${name}", 'stubs/oracle41.sql')
        String tgt = standIn("oracle50${name}", 'stubs/oracle50.sql')
        // Scrubs the target before any migration: ORGS ends empty while LOCALES keeps its 2 rows.
        DatabaseJanitor.main(migratorArgs(src, tgt))
        [src, tgt]
    }

    /**
     * Runs the migrator's main and marks the reports of the run for clean-up.
     */
    void migrate(String src, String tgt, String... options) {
        // Names present before the run, so only reports this run creates are deleted and older
        // ones stay.
        Set before = new File('reports').list() as Set
        DatabaseMigrator.main(migratorArgs(src, tgt, options))
        written.addAll(new File('reports').listFiles().findAll { !(it.name in before) })
    }

    /**
     * Runs after every test, failed ones too, so written extracts never linger in
     * src/main/resources.
     */
    @After
    void cleanUp() { written*.delete() }

    @Test
    void patchVersionCheckerPrintsTheHighestPatch() {
        String src = standIn('oracle41pv', 'stubs/oracle41.sql')
        PrintStream out = System.out
        ByteArrayOutputStream buffer = new ByteArrayOutputStream()
        // Captures what main prints; finally restores the real stream even if main throws.
        System.out = new PrintStream(buffer)
        try { PatchVersionChecker.main('-u', 'sa', '-p', 'sa', '-r', src) } finally { System.out = out }
        assert buffer.toString().contains('Highest patch number: 1203')
    }

    @Test
    void schemaWriterExtractReadsBackAsTheLiveSchema() {
        String src = standIn('oracle41sw', 'stubs/oracle41.sql')
        File extract = new File('src/main/resources/ORACLE_4_1_patch_9999_extract.json')
        written << extract
        Sql db = sql(src)
        // NAME comes before CODE, so the assertion below fails if the extract sorts index columns
        // by name instead of key order.
        db.execute('CREATE INDEX ORGS_NAME_CODE_IX ON ORGS (NAME, CODE)')
        SchemaWriter.main('-u', 'sa', '-p', 'sa', '-r', src, '-v', '9999')
        File diff = new File('target/test/sw_diff.json')
        // Removing an old diff first means its absence afterwards proves this comparison wrote no
        // differences.
        diff.delete()
        try {
            // index columns keep their key order
            assert SchemaReader.deserialize(extract).TABLES.ORGS.indexes.ORGS_NAME_CODE_IX.columns == ['NAME', 'CODE']
            assert new SchemaComparator(db, 'sa').compareSchemas(SchemaReader.deserialize(extract), diff)
            assert !diff.exists()
        } finally { db.close() }
    }

    @Test
    void schemaWriterOnH2ListsEachPublicColumnOnceWithPrecisionAndScale() {
        // No OPTS here, so SchemaWriter sees a plain H2 database and writes an H2_ extract.
        new File('target/test').eachFileMatch(~/h2sw\..*/) { it.delete() }
        String url = 'jdbc:h2:./target/test/h2sw'
        Sql db = sql(url)
        // USERS shares its name with INFORMATION_SCHEMA.USERS
        try { db.execute('CREATE TABLE USERS (ID INT NOT NULL, AMOUNT DECIMAL(10,2))') } finally { db.close() }
        File extract = new File('src/main/resources/H2_4_1_patch_9999_extract.json')
        written << extract
        SchemaWriter.main('-u', 'sa', '-p', 'sa', '-r', url, '-v', '9999')
        Map columns = new JsonSlurper().parse(extract).TABLES.USERS.columns
        // A set of exactly two names, so columns of INFORMATION_SCHEMA.USERS must not leak in; a
        // DECIMAL(10,2) column gives dataLength '10.2'.
        assert columns.keySet() == ['AMOUNT', 'ID'] as Set
        assert columns.AMOUNT.dataLength == '10.2'
    }

    @Test
    void comparatorGradesMissingObjects() {
        String src = standIn('oracle41sc', 'stubs/oracle41.sql')
        File diff = new File('target/test/sc_diff.json')
        Sql db = sql(src)
        try {
            // A closure so the same patch 1203 extract can be compared again after each schema
            // change.
            Closure compare = { new SchemaComparator(db, 'sa').compareSchemas(
                    SchemaReader.deserialize(RelativeFileLoader.loadResource('ORACLE_4_1_patch_1203_extract.json')), diff) }
            // a missing index alone is reported but passes
            db.execute('DROP INDEX USERS_ORG_IX')
            // The missing index is graded INFO, as asserted below, which does not fail the
            // comparison.
            assert compare()
            db.execute('DROP TABLE AUDIT_LOG')
            db.execute('ALTER TABLE USERS DROP COLUMN FAX')
            db.execute('ALTER TABLE USERS DROP CONSTRAINT USERS_STATUS_CK')
            db.execute('ALTER TABLE USERS ADD COLUMN EXTRA VARCHAR2(5)')
            // The dropped table, column and constraint are graded FATAL, so the comparison now
            // fails.
            assert !compare()
        } finally { db.close() }
        Map tables = new JsonSlurper().parse(diff).TABLES
        assert tables.AUDIT_LOG.TABLE*.errorLevel == ['FATAL']
        // an extra column is reported once
        assert tables.USERS.COLUMNS.collect { [it.objectName, it.errorLevel] } == [['FAX', 'FATAL'], ['EXTRA', 'FATAL']]
        assert tables.USERS.CONSTRAINTS.collect { [it.objectName, it.errorLevel] } == [['USERS_STATUS_CK', 'FATAL']]
        assert tables.USERS.INDEXES.collect { [it.objectName, it.errorLevel] } == [['USERS_ORG_IX', 'INFO']]
    }

    @Test
    void findValidMappingFallsBackOnlyWhenVersionsAreIgnored() {
        // Two paths: A maps 1100 to 5001, B maps 1203 to 5005.
        String map = '''<mappings><mapping databaseType="ORACLE" sourcePatch="A" sourceId="1100" targetPatch="1" targetId="5001"/>
            <mapping databaseType="ORACLE" sourcePatch="B" sourceId="1203" targetPatch="5" targetId="5005"/></mappings>'''
        DatabaseType oracle = OracleDatabaseType.instance
        Closure patch = { long source, long target, boolean ignore ->
            new SchemaComparator(null, 'sa').findValidMapping(source, target, oracle, new StringReader(map), ignore).sourcePatch }
        // An exact pair picks its own mapping.
        assert patch(1203, 5005, false) == 'B'
        // closest path that neither version falls below, else the earliest
        assert patch(1150, 5100, true) == 'A'
        // 1000 and 5000 lie below both paths, so the earliest, A, is used.
        assert patch(1000, 5000, true) == 'A'
        try {
            // Without the ignore flag an unmatched pair throws; the AssertionError from assert
            // false is not caught, so the test fails if nothing is thrown.
            patch(1150, 5100, false)
            assert false
        } catch (IllegalStateException expected) { }
    }

    @Test
    void unknownModeFallsBackToSystem() {
        assert DatabaseMigrator.determineMode('No Mode') == TableMigrator.MigrationMode.SYSTEM
        assert DatabaseMigrator.determineMode('REV') == TableMigrator.MigrationMode.REV
    }

    @Test
    void tableExtractorListsTheLiveTablesLessTheExcludes() {
        String tgt = standIn('oracle50te', 'stubs/oracle50.sql')
        File includes = new File('src/main/resources/ORACLE_5_0_patch_9999_includes.json')
        written << includes
        // The resulting includes file must list the live tables yet leave out DATABASECHANGELOG.
        TableExtractor.main('-u', 'sa', '-p', 'sa', '-r', tgt, '-v', '9999', '-e', '5')
        Set tables = SchemaReader.deserialize(includes).TABLES.keySet()
        assert 'ORGS' in tables && 'USERS' in tables
        assert !('DATABASECHANGELOG' in tables)
    }

    @Test
    void janitorEmptiesTheIncludedTablesOnly() {
        String tgt = standIns('dj')[1]
        assert count(tgt, 'ORGS') == 0
        assert count(tgt, 'LOCALES') == 2
    }

    @Test
    void janitorFallsBackToEachIncludedTableWhenTheBulkStatementFails() {
        // the stand-in runs no PL/SQL block, so each bulk statement fails
        Sql db = sql(standIn('oracle50jf', 'stubs/oracle50.sql'))
        try {
            // Only USERS is included, so failures from other tables' objects must not appear.
            Map failures = new DatabaseJanitor(db, ['USERS'] as Set, 'sa').alterTableTriggersIndexesAndConstraints(false)
            // failures are gathered per object of the included table alone
            assert failures.CONSTRAINTS.keySet() == ['USERS_STATUS_CK', 'USERS_LOCALE_FK'] as Set
            assert failures.INDEXES.keySet() == ['USERS_ORG_IX'] as Set
            assert failures.TRIGGERS.keySet() == ['USERS'] as Set
        } finally { db.close() }
    }

    @Test
    void migratorCopiesTheSystemTablesAndWritesItsReports() {
        def (String src, String tgt) = standIns('dm')
        migrate(src, tgt, '-m', 'SYSTEM')
        assert ['ORGS', 'USERS', 'NODES'].every { count(tgt, it) == count(src, it) }
        // a table of more rows than one page arrives whole
        assert count(tgt, 'RECIPIENTS') == count(src, 'RECIPIENTS')
        assert count(tgt, 'RECIPIENTS') > TableMigrator.PAGE_SIZE
        // EVENTS comes from runtime.txt, as the -z test below shows, so SYSTEM mode leaves it
        // empty.
        assert count(tgt, 'EVENTS') == 0
        File timing = written.find { it.name.endsWith('_timing.json') }
        assert timing && timing.text.contains('"synopsis"')
    }

    @Test
    void migratorWithoutNodeEngineTablesLeavesThemEmpty() {
        def (String src, String tgt) = standIns('de')
        migrate(src, tgt, '-m', 'RUNTIME', '-e')
        // -e drops node_engine.txt, while system.txt still brings ORGS's 2 rows.
        assert count(tgt, 'NODES') == 0 && count(tgt, 'DEVICE_ENGINES') == 0
        assert count(tgt, 'ORGS') == 2 && count(tgt, 'EVENTS') == count(src, 'EVENTS')
    }

    @Test
    void validationFailureStopsTheMigrationUnlessIgnored() {
        def (String src, String tgt) = standIns('dv')
        Sql db = sql(src)
        // A FAX column missing from the source is a FATAL difference, so validation fails and
        // nothing is copied.
        db.execute('ALTER TABLE USERS DROP COLUMN FAX')
        db.close()
        migrate(src, tgt, '-m', 'SYSTEM')
        assert count(tgt, 'ORGS') == 0
        // -i migrates anyway, and -z runs its scripts in place of the mode's
        migrate(src, tgt, '-m', 'SYSTEM', '-i', '-z', 'runtime.txt')
        // Running runtime.txt alone fills EVENTS but leaves ORGS empty.
        assert count(tgt, 'ORGS') == 0 && count(tgt, 'EVENTS') == count(src, 'EVENTS')
    }

    @Test
    void synopsisWorksWithAndWithoutAMigrationEntry() {
        // Worked case: ORGS and USERS hold rows, so tables is 2 and rows 2 + 5 = 7; DISABLE has no
        // rows but its two CONSTRAINTS entries count as 2 failures.
        Map full = TimingLogManager.aggregateResults([SCHEMA: [VALIDATION: [time: 5]], totalTime: 20,
                MIGRATION: [totalTime: 15, copyTimes: [ORGS: [time: 3, rows: 2], USERS: [time: 4, rows: 5], DISABLE: [CONSTRAINTS: [A: 'x', B: 'y']]]]])
        assert full.validationTime == 5 && full.migrationTime == 15 && full.tables == 2 && full.rows == 7
        assert full.failures.CONSTRAINTS == 2
        // Without a MIGRATION entry copyTimes is empty and both sums start at 0.
        Map failed = TimingLogManager.aggregateResults([SCHEMA: [VALIDATION: [time: 5]], totalTime: 6])
        assert failed.tables == 0 && failed.rows == 0
        // Formatting must still give text when the migration timings are null.
        assert TimingLogManager.format(failed)
    }
}
