/*
 * Supplies DB2-specific SQL text for a schema migration, reading catalog data from the SYSCAT
 * views filtered by the lowercased schema that initialize stores. Most methods only build strings
 * that callers run, often with named parameters such as :object_type, :table_name or :index_type
 * bound by the caller. dropTriggers and restoreTriggers are the exceptions and execute statements
 * themselves through a Groovy Sql handle. initialize must run before any query builder, because
 * every schema filter interpolates currentSchema, which is null until then. Trigger and index
 * toggles and the bulk variants yield a no-op statement or null instead of DDL.
 */
package com.quabelor.migration

import groovy.sql.Sql
import groovy.lang.Singleton
import groovy.util.logging.Slf4j

@Singleton
@Slf4j
class DB2DatabaseType extends DatabaseType{

    /**
     * Holds the lowercased user name; each catalog filter compares it with lower(schema column),
     * so the match ignores case.
     */
    private String currentSchema

    String concatOp() { '||' }

    void initialize (String jdbcUrl, String userName) {
        // Connection settings are fixed by the first call only, while currentSchema is replaced
        // every time; initialize(url,'MIG') then initialize(url,'OTHER') keeps userName 'MIG' but
        // schema 'other'.
        if(!instance.database){
            instance.database = 'db2'
            instance.driverClass = 'com.ibm.db2.jcc.DB2Driver'
            instance.userName = userName
            // The link name reuses the user name, matching the server name that
            // getCreateDatabaseLink builds from the upper-cased user name.
            instance.dbLinkName = userName
        }
        instance.currentSchema = userName.toLowerCase()
    }

    /**
     * Yields one row per column of each base table (type 'T'), ordered by table then column;
     * hasdef is 1 only when a column default exists.
     */
    String getListTablesQuery(){
    """
            SELECT
              tabs.tabname AS tableName,
              cols.colname AS columnName,
              cols.typename AS dataType,
              cols.nulls AS nullable,
              CASE WHEN cols.default IS NULL THEN 0 ELSE 1 END AS hasdef,
              cols.length AS dataLength
            from syscat.columns AS cols
            inner join syscat.tables as tabs on cols.tabschema = tabs.tabschema and cols.tabname = tabs.tabname
            where lower(cols.tabschema) = '${currentSchema}'
            and tabs.type = 'T'
            ORDER BY 1, 2
            """
    }

    /**
     * A null bulk query means DB2 offers no single-statement form here, so the per-object variants
     * are used instead.
     */
    String getBulkAlterTriggersQuery(boolean enable){
        return null
    }

    /**
     * values 'no-op' is a valid DB2 statement returning one row, so callers can execute it
     * unconditionally.
     */
    String getAlterTriggersQuery(String tableName, boolean enable){
        return "values 'no-op'"
    }

    /**
     * Drops every trigger in the current schema, qualifying each by schema; item[1] is TRIGNAME,
     * the second selected column, and an empty result just logs 0.
     */
    void dropTriggers (Sql sql){
        Integer i = 0
        sql.rows("""SELECT TABNAME, TRIGNAME
                    FROM SYSCAT.TRIGGERS
                    WHERE LOWER(TRIGSCHEMA) = '""" + currentSchema + "'").each { def item ->
            i += 1
            String stmt = "DROP TRIGGER $currentSchema.${item[1]}"
            log.debug(stmt)
            sql.execute(stmt)
        }
        log.info("Dropped $i triggers")
    }
    /**
     * Replays the stored SQL of each TRIGGERS entry in map iteration order, so each value must
     * carry a sql property holding a full CREATE statement.
     */
    void restoreTriggers (Sql sql){
        Integer i = 0
        targetSchema.TRIGGERS.each{ key,value ->
            log.debug("Creating $key")
            sql.execute(value.sql)
            i += 1
        }
        log.info("Restored $i triggers")
    }

    String getAlterConstraintQuery(String tableName, String constraintName, boolean enable){
        // Example: ('ORDERS','FK1',false) builds "ALTER TABLE schema.ORDERS ALTER FOREIGN KEY FK1
        // NOT ENFORCED".
        String action = enable?'ENFORCED':'NOT ENFORCED'
        return "ALTER TABLE $currentSchema.$tableName ALTER FOREIGN KEY $constraintName $action"
    }

    /**
     * Lists foreign keys of one table from syscat.references; the table name is compared exactly,
     * unlike the schema.
     */
    String getTableConstraintQuery(String tableName, boolean enable){
        return """
        SELECT constname AS constraintName,
        tabname AS tableName
        FROM syscat.references
        WHERE LOWER(TABSCHEMA) = '${currentSchema}'
        AND tabname = '$tableName'
        """
    }
    String getBulkAlterConstraintQuery(boolean enable){
        return null
    }

    String getAlterIndexQuery(String tableName, String indexName, boolean enable){
        return "values 'no-op'"
    }
    String getBulkAlterIndexQuery(boolean enable){
        return null
    }

    /**
     * Only triggers carry SQL text (cast to VARCHAR(32000)); routines of a type other than F or P
     * get a null objectType and never match :object_type.
     */
    String getUserObjectsQuery(){
        """
            SELECT y.objectname, y.sql FROM (
            SELECT routinename AS objectName, CAST(null AS VARCHAR(32000)) AS sql,
              CASE WHEN routinetype = 'F' then 'FUNCTION' WHEN routinetype = 'P' THEN 'PROCEDURE' END AS objectType
            FROM syscat.routines
            WHERE LOWER(routineschema) = '${currentSchema}'
            UNION
            SELECT trigname AS objectName, CAST(TEXT AS VARCHAR(32000)) AS sql, 'TRIGGER' AS objectType
            FROM syscat.triggers
            WHERE LOWER(trigschema) = '${currentSchema}'
            UNION
            SELECT typename AS objectName, CAST(null AS VARCHAR(32000)) AS sql, 'TYPE' AS objectType
            FROM syscat.datatypes
            WHERE LOWER(typeschema) = '${currentSchema}'
            ) y
            WHERE y.objectType = :object_type
            ORDER BY y.objectName
        """
    }

    /**
     * Unnamed parameters become ARG_ followed by the ordinal; rowtype C, O or R maps to OUT, P to
     * IN and B to IN/OUT.
     */
    String getUserObjectArgumentsQuery(){
        """
            SELECT y.objectName, y.argumentName, y.position, y.dataType, y.direction, y.dataLength
            FROM (SELECT
                    rp.routinename AS objectName,
                    CASE WHEN r.routinetype = 'F' then 'FUNCTION' WHEN r.routinetype = 'P' THEN 'PROCEDURE' ELSE 'N/A' END AS objectType,
                    COALESCE(rp.parmname, CONCAT('ARG_' , CAST(rp.ordinal AS char))) AS argumentName,
                    rp.ordinal AS position,
                    rp.typename AS dataType,
                    CASE WHEN rp.rowtype IN ('C', 'O', 'R') THEN 'OUT' WHEN rp.ROWTYPE = 'P' THEN 'IN' WHEN rp.ROWTYPE = 'B' THEN 'IN/OUT' END AS direction,
                    rp.length AS dataLength
                  FROM syscat.routines r
                  LEFT JOIN syscat.routineparms rp
                    ON r.routinename = rp.routinename AND r.routineschema = rp.routineschema
                  WHERE LOWER(rp.routineschema) = '${currentSchema}'
                  ORDER BY rp.routinename, rp.ordinal
            ) y
            WHERE y.objectType = :object_type
        """
    }

    String getUserViewsQuery(){
        """SELECT viewname AS view_name, cast(text as varchar(10000)) as text
                  from syscat.views where lower(viewschema) = '${currentSchema}' """
    }

    String getUserSequencesQuery(){
        """SELECT seqname AS sequence_name
                  from syscat.sequences where lower(seqschema) = '${currentSchema}' """
    }

    /**
     * A :constraint_type of 'C' is translated to DB2's check code 'K', and other codes pass
     * through; rows come one per key column in column order.
     */
    String getUserTableConstraintsQuery(){
        """
               SELECT tc.constname AS constraintName,
                 CASE WHEN tc.ENFORCED = 'Y' THEN 'ENABLED' ELSE 'DISABLED' END AS status,
                 kcu.colname AS columnName,
                 r.reftabname AS referenceTable,
                 kcu.colseq AS position,
                 CAST(c.text as VARCHAR(30000)) AS condition
               FROM syscat.tabconst tc
               LEFT JOIN syscat.keycoluse kcu ON
                 tc.constname = kcu.constname AND tc.tabschema = kcu.tabschema AND tc.tabname = kcu.tabname
               LEFT JOIN syscat.references r ON tc.constname = r.constname AND tc.tabschema = r.tabschema AND tc.tabname = r.tabname
               LEFT JOIN syscat.checks c ON tc.constname = c.constname AND tc.tabschema = c.tabschema AND tc.tabname = c.tabname
               WHERE lower(tc.tabschema) = '${currentSchema}'
                 AND tc.tabname = :table_name
                 AND tc.type = CASE WHEN :constraint_type = 'C' THEN 'K' ELSE :constraint_type END
               ORDER BY 1, 2, kcu.colseq """
    }

    /**
     * Foreign keys share the constraint query, with the caller passing the foreign-key code as
     * :constraint_type.
     */
    String getUserTableForeignKeysQuery(){
        return getUserTableConstraintsQuery()
    }

    /**
     * An :index_type of 'UNIQUE' selects indexes with uniquerule 'U'; any other value selects the
     * rest, including primary-key indexes.
     */
    String getUserTableIndexesQuery(){
        """ SELECT
                     i.tabname,
                     i.indname AS indexName,
                     ic.colname AS columnName,
                   CASE WHEN ic.colorder = 'A' THEN 'ASC' ELSE 'DESC' END AS direction
                   FROM syscat.indexes i
                   LEFT JOIN syscat.indexcoluse ic ON i.indname = ic.indname AND i.indschema = ic.indschema
                   WHERE LOWER(i.tabschema) = '${currentSchema}'
                     AND i.tabname = :table_name
                     AND (
                       (CAST(:index_type AS VARCHAR(20)) = 'UNIQUE' AND i.uniquerule = 'U')
                        OR
                       (CAST(:index_type AS VARCHAR(20)) != 'UNIQUE' AND i.uniquerule != 'U')
                     )
                   ORDER BY 1, 2, ic.colseq """
    }

    String getMaxIdQuery(String tableName, String columnName) {
        return "SELECT MAX($columnName) as theMax FROM $tableName"
    }

    String getMaxSequenceIdQuery(String tableName, String sequenceName, boolean hasIdentity){
        // NEXT VALUE FOR consumes a value, so each call advances the sequence by one.
        return "select next value for $sequenceName as theSequence from sysibm.sysdummy1"
    }

    /**
     * The compound block reads nextval, adds the increment and restarts the sequence there;
     * nextval 100 with increment 50 restarts at 150.
     */
    String reseedSequence(String tableName, String sequenceName, long increment, boolean hasIdentity, boolean isSequenceNull){
        """
            BEGIN
              DECLARE v_current_seq_value BIGINT;
              DECLARE v_new_seq_value BIGINT;
              DECLARE v_alter_seq_statement VARCHAR(200);
              SELECT ${sequenceName}.nextval INTO v_current_seq_value FROM sysibm.sysdummy1;
              SET v_new_seq_value = v_current_seq_value + $increment;
              SET v_alter_seq_statement = 'ALTER SEQUENCE ${sequenceName} RESTART WITH ' || v_new_seq_value || ' INCREMENT BY 1';
              EXECUTE IMMEDIATE v_alter_seq_statement;
            END
        """
    }

    /**
     * An empty string means there is nothing to run before inserts, and likewise after them below.
     */
    String preInsertDbActions(Sql target, String tableName){
        ''
    }

    String postInsertDbActions(Sql target, String tableName){
        ''
    }

    /**
     * Takes each changelog filename after its first '/', drops the last four characters and sorts
     * numerically descending; 'patches/1234.xml' yields '1234'.
     */
    String getDatabasePatchVersion(){
        """
            SELECT id FROM ( SELECT DISTINCT (SUBSTR(SUBSTR(filename, POSSTR(filename, '/') + 1), 1,
            LENGTH(SUBSTR(filename, POSSTR(filename, '/') + 1)) - 4)) AS id
            FROM databasechangelog )
            ORDER BY CAST(id AS bigint) DESC
        """
    }

    /**
     * ROW_NUMBER starts at 1, the first ? is an exclusive upper bound and the second an inclusive
     * lower bound, so binding (101, 1) returns rows 1 to 100; orderColumns must not be empty.
     */
    String getPaginatingSelectQuery(String query, List<String> orderColumns){
        """
        SELECT a.*
        FROM (SELECT  ROW_NUMBER() OVER(ORDER BY ${orderColumns.join(',')}) rnum,
                      b.*
                FROM ($query) b ) a
        WHERE a.rnum < ? AND a.rnum >= ?
        """
    }
    String getDateFunction(){
        'current_timestamp'
    }

    /**
     * The server is named after the upper-cased user name, and the remote database name equals the
     * user name.
     */
    String getCreateDatabaseLink(String username, String password, String jdbcUrl){
        """
                   create server ${username.toUpperCase()} type DB2/UDB version 9 wrapper drda authorization "$username" password "$password" options (dbname '$username')
               """
    }

    /**
     * Maps the local schema user to the remote credentials, while the next method maps an explicit
     * targetUser instead.
     */
    String getCreateRemoteLogin(String username, String password, String jdbcUrl){
        """
                create user mapping for $currentSchema server ${username.toUpperCase()} options (REMOTE_AUTHID '$username', REMOTE_PASSWORD '$password')

                """
    }
    String getCreateRemoteLoginForDb2(String username, String password, String jdbcUrl, String targetUser){
        """
                create user mapping for $targetUser server ${username.toUpperCase()} options (REMOTE_AUTHID '$username', REMOTE_PASSWORD '$password')

                """
    }

    String getDropDatabaseLink(){
        "drop server ${userName.toUpperCase()}"
    }

    /**
     * The existence checks match dbLinkName case-insensitively, so upper-cased server names are
     * still found.
     */
    String databaseLinkExists(){
        "SELECT 1 FROM syscat.servers WHERE LOWER(servername) = LOWER('${dbLinkName}')"
    }

    String remoteLoginExists(){
        "select authid, authidtype, option, setting from syscat.useroptions where LOWER(servername) = LOWER('$dbLinkName')"
    }
    /**
     * Yields the trimmed schema name only when the schema has at least one trigger, repeated once
     * per trigger.
     */
    String getDatabaseSchema(){
        " SELECT TRIM(TRIGSCHEMA) AS SCHEMA_NAME FROM SYSCAT.TRIGGERS WHERE LOWER(TRIGSCHEMA) = LOWER('${currentSchema}')"
    }

    String getRemoteTableName(String tableName){
        // With a link the name becomes link.schema.table; otherwise the bare table name is
        // returned.
        hasDatabaseLink? "$dbLinkName.$schemaName.$tableName": tableName
    }

    /**
     * These are db2 command-line commands for an operator, not statements for Sql.execute.
     */
    String getDatabaseGrantsString(String username){
        """
            db2 grant connect, createtab on database to user ${username}
            db2 grant dbadm on database to user ${username}
            db2 grant secadm on database to user ${username}
        """
    }

    String getScrubTableQuery(String tableName){
        "DELETE FROM $tableName"
    }

    /**
     * The date is interpolated as text, so it must already read as year-month-day
     * hours:minutes:seconds with six fractional digits.
     */
    String getDateConverterFunction(def date){
        "to_date('$date', 'YYYY-MM-DD HH24:MI:SS.NNNNNN')"
    }

    String toString(){
        'DB2'
    }
}
