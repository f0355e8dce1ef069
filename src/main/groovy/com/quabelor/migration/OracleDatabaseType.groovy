/*
 * Builds Oracle SQL and PL/SQL text for a database migration tool. It covers catalog queries over
 * the user_* dictionary views, DDL that switches triggers, constraints and indexes off and back
 * on, sequence reseeding, row pagination and database-link management. Each method only returns a
 * string, and callers run it. initialize must be called before the link methods, because it sets
 * userName and dbLinkName, which those methods interpolate. Many catalog queries skip tables whose
 * names begin with X_ by requiring INSTR(name, 'X_') <> 1.
 */
package com.quabelor.migration

import groovy.sql.Sql
import groovy.lang.Singleton
import groovy.util.logging.Slf4j

/**
 * Oracle specific DatabaseType override
 */
@Slf4j
@Singleton
class OracleDatabaseType extends DatabaseType {

    /**
     * Oracle concat operator string
     * @return '||'
     */
    String concatOp () { '||' }

    /**
     * Writes to the shared singleton instance only while database is unset, so the first call
     * fixes the driver, user and link name and later calls change nothing; for example, user "mig"
     * yields the link name "migDb".
     */
    @Override
    void initialize(String jdbcUrl, String userName) {
        if (!instance.database) {
            instance.database = 'oracle'
            instance.driverClass = 'oracle.jdbc.OracleDriver'
            instance.userName = userName
            instance.dbLinkName = userName + 'Db'
        }
    }

    @Override
    String getListTablesQuery() {
        // Lists columns of every user table, skipping names starting with X_ or SYS_; the ESCAPE
        // clause makes the underscore literal. hasdef is 1 when a default exists. dataLength is
        // '11' for DATE, precision.scale for NUMBER with a missing precision read as 38
        // (NUMBER(10,2) gives "10.2"), and data_length otherwise.
        return """\
SELECT utc.table_name AS tableName, utc.column_name AS columnName, utc.data_type AS dataType, utc.nullable
, decode(utc.default_length, NULL, 0, 1) hasdef
, decode(utc.data_type, 'DATE', '11', 'NUMBER', nvl(utc.data_precision,'38')||'.'||utc.data_scale, utc.data_length) AS dataLength
FROM user_tab_columns utc, user_tables ut
WHERE ut.table_name = utc.table_name
AND INSTR(utc.table_name, 'X_') <> 1 AND utc.table_name NOT LIKE 'SYS\\_%' ESCAPE '\\'
ORDER BY utc.table_name, utc.column_name"""
    }

    @Override
    String getUserObjectsQuery() {
        // object_type is a named parameter that the caller binds.
        return 'SELECT up.object_name AS objectName FROM user_procedures up WHERE object_type = :object_type ORDER BY up.object_name'
    }

    @Override
    String getUserObjectArgumentsQuery() {
        // Arguments with no name are reported as ARG_ plus their position, so an unnamed argument
        // at position 0 becomes ARG_0.
        return 'SELECT ua.object_name AS objectName, NVL(ua.argument_name, \'ARG_\' || ua.position) AS argumentName, ua.position, ua.data_type AS dataType, ua.in_out AS direction, ' +
            'ua.data_length AS dataLength FROM user_procedures up, user_arguments ua WHERE up.object_name = ua.object_name AND object_type = :object_type ORDER BY' +
            ' ua.object_name, ua.argument_name'
    }

    @Override
    String getUserViewsQuery() {
        return 'SELECT view_name, text FROM user_views ORDER BY view_name'
    }

    @Override
    String getUserSequencesQuery() {
        return 'SELECT sequence_name FROM user_sequences'
    }

    @Override
    String getUserTableConstraintsQuery() {
        // Returns one row per constraint column, with the same column list as the foreign-key
        // query and referenceTable fixed to NULL; rows sort by constraint name, then status.
        return "SELECT uc.constraint_name AS constraintName, uc.status, ucc.column_name AS columnName, NULL AS referenceTable, ucc.position, uc.search_condition AS condition " +
            "FROM user_constraints uc, user_cons_columns ucc " +
            "WHERE uc.constraint_name = ucc.constraint_name " +
            "AND uc.table_name = :table_name " +
            "AND uc.constraint_type = :constraint_type " +
            "AND INSTR(uc.table_name, 'X_') <> 1 " +
            "ORDER BY 1, 2"
    }

    @Override
    String getUserTableForeignKeysQuery() {
        // fc is the referenced constraint, reached through r_constraint_name, so status and
        // referenceTable describe the referenced side while columnName comes from the child
        // constraint's columns.
        return "SELECT ucc.constraint_name AS constraintName, fc.status, ucc.column_name AS columnName, fc.table_name AS referenceTable, ucc.position, fc.search_condition AS condition " +
            "FROM   user_cons_columns ucc " +
            ",user_constraints fc " +
            ",user_constraints uc " +
            "WHERE  uc.constraint_type = :constraint_type " +
            "AND    uc.constraint_name = ucc.constraint_name " +
            "AND    fc.constraint_name = uc.r_constraint_name " +
            "AND    uc.table_name = :table_name " +
            "ORDER BY 1, 2"
    }

    @Override
    String getUserTableIndexesQuery() {
        // index_type is compared with user_indexes.uniqueness, and results sort by index, then
        // column position.
        return "SELECT uic.index_name AS indexName, uic.column_name AS columnName, uic.descend AS direction " +
            "FROM user_ind_columns uic, user_indexes ui " +
            "WHERE uic.index_name = ui.index_name " +
            "AND ui.uniqueness = :index_type " +
            "AND uic.table_name = :table_name " +
            "ORDER BY 1, uic.column_position"
    }

    @Override
    String getBulkAlterTriggersQuery(boolean enable) {
        String desiredStat = getEnableDisable(enable)
        // The loop runs once per constraint, not once per table, so a table with several
        // constraints gets the same ALTER several times and a table without constraints is not
        // touched. Owner and table are double-quoted so their stored case is kept.
        return """\
BEGIN
                      FOR c IN
                      (SELECT c.owner, c.table_name, c.constraint_name
                       FROM user_constraints c
                       WHERE c.table_name IN (SELECT distinct(utc.table_name) AS tableName
                                               FROM user_tab_columns utc, user_tables ut
                                               WHERE ut.table_name = utc.table_name
                                               AND INSTR(utc.table_name, 'X_') <> 1)
                       ORDER BY c.constraint_type DESC)
                      LOOP
                        dbms_utility.exec_ddl_statement('alter table "' || c.owner || '"."' || c.table_name || '" $desiredStat ALL TRIGGERS');
                      END LOOP;
                    END;"""
    }

    @Override
    String getAlterTriggersQuery(String tableName, boolean enable) {
        // tableName is inserted as given, without quoting.
        return "ALTER TABLE $tableName ${getEnableDisable(enable)} ALL TRIGGERS"
    }

    @Override
    String getAlterConstraintQuery(String tableName, String constraintName, boolean enable) {
        // Disabling adds CASCADE so that dependent constraints are disabled as well; enabling
        // leaves a trailing space, which Oracle ignores.
        return "ALTER TABLE ${tableName} ${getEnableDisable(enable)} CONSTRAINT ${constraintName} ${enable ? '' : 'CASCADE'}"
    }

    @Override
    String getTableConstraintQuery(String tableName, boolean enable) {
        // Lists the table's constraints other than primary keys; tableName is quoted as a literal,
        // so it must exactly match the name stored in the dictionary.
        return """\
SELECT constraint_name AS constraintName, table_name as tableName
                                  FROM user_constraints WHERE table_name='$tableName' AND CONSTRAINT_TYPE<>'P'"""
    }

    @Override
    String getBulkAlterConstraintQuery(boolean enable) {
        String cascade = enable ? '' : 'CASCADE'
        // The status string is built from the opposite flag plus 'D' and matched against
        // user_constraints.status, so only constraints not already in the target state are
        // altered; primary keys are never included.
        String status = getEnableDisable(!enable) + 'D'
        String action = getEnableDisable(enable)
        return """\
BEGIN
              FOR c IN
              (SELECT c.owner, c.table_name, c.constraint_name
               FROM user_constraints c, user_tables t
               WHERE c.table_name = t.table_name
               AND c.status = '$status'
               AND c.constraint_type <> 'P'
               ORDER BY c.constraint_type DESC)
              LOOP
                dbms_utility.exec_ddl_statement('alter table "' || c.owner || '"."' || c.table_name || '" $action constraint ' || c.constraint_name || ' $cascade');
              END LOOP;
            END;"""
    }

    @Override
    String getMaxIdQuery(String tableName, String columnName) {
        // Logs the generated query at trace level before returning it.
        log.trace("SELECT MAX($columnName) as theMax FROM $tableName")
        return "SELECT MAX($columnName) as theMax FROM $tableName"
    }

    @Override
    String getMaxSequenceIdQuery(String tableName, String sequenceName, boolean hasIdentity) {
        // Selecting nextval advances the sequence, so each run of this query uses up one value.
        return "SELECT ${sequenceName}.nextval as theSequence FROM dual"
    }

    @Override
    String reseedSequence(String tableName, String sequenceName, long increment, boolean hasIdentity, boolean isSequenceNull = false) {
        // DDL inside PL/SQL must go through EXECUTE IMMEDIATE. The block sets the step to
        // increment, draws one value to jump ahead, then sets the step to 1; for example, a
        // sequence at 100 with increment 500 returns 600, and the next use gives 601.
        return """\
BEGIN
                      DECLARE
                       temp NUMBER;
                       BEGIN
                         EXECUTE IMMEDIATE 'ALTER SEQUENCE $sequenceName INCREMENT BY $increment';
                         SELECT ${sequenceName}.nextval INTO temp FROM dual;
                         EXECUTE IMMEDIATE 'ALTER SEQUENCE $sequenceName INCREMENT BY 1';
                       END;
                      END;"""
    }

    @Override
    String getAlterIndexQuery(String tableName, String indexName, boolean enable) {
        // UNUSABLE stops Oracle from maintaining the index, and REBUILD ONLINE rebuilds it while
        // the table stays available.
        String action = enable ? 'REBUILD ONLINE' : 'UNUSABLE'
        return "ALTER INDEX $indexName $action"
    }

    @Override
    String getBulkAlterIndexQuery(boolean enable) {
        String action = enable ? 'REBUILD ONLINE' : 'UNUSABLE'
        // Only NONUNIQUE indexes on tables not starting with X_ are altered, so unique indexes
        // stay usable. Because the cursor reads user_ind_columns, a multi-column index is altered
        // once per column.
        return """\
  begin
                            declare
                              cursor usr_idxs is select uic.index_name
                                        from user_ind_columns uic, user_indexes ui
                                        where uic.index_name = ui.index_name
                                        and uic.table_name IN (SELECT distinct(utc.table_name) AS tableName
                                        FROM user_tab_columns utc, user_tables ut
                                        WHERE ut.table_name = utc.table_name
                                        AND INSTR(utc.table_name, 'X_') <> 1)
                                        and ui.uniqueness = 'NONUNIQUE'
                                        order by uic.index_name;
                              cur_idx  usr_idxs% rowtype;
                              v_sql  varchar2(1024);

                            begin
                              open usr_idxs;
                              loop
                                fetch usr_idxs into cur_idx;
                                exit when not usr_idxs%found;
                                v_sql:= 'ALTER INDEX ' || cur_idx.index_name || ' ${action}';
                                execute immediate v_sql;
                              end loop;
                              close usr_idxs;
                            end;
                        end;"""
    }

    @Override
    String getDatabasePatchVersion() {
        // Keeps each changelog filename after its first slash and drops the last four characters,
        // so "patches/1203.sql" gives "1203". The numeric descending sort puts the highest id in
        // the first row.
        return 'SELECT id FROM ( ' +
            'SELECT DISTINCT (SUBSTR(SUBSTR(filename, INSTR(filename, \'/\', 1, 1) + 1), 1, LENGTH(SUBSTR(filename, INSTR(filename, \'/\', 1, 1) + 1)) - 4)) AS id ' +
            '  FROM databasechangelog ) ' +
            'ORDER BY to_number(id) DESC'
    }

    @Override
    String getPaginatingSelectQuery(String query, List<String> orderColumns) {
        // The caller binds the exclusive upper row bound first and the inclusive lower bound
        // second; binding 21 then 11 returns rows 11 to 20. The ORDER BY sits inside the nested
        // query so that ROWNUM is assigned after sorting.
        return """\
SELECT *
                      FROM (SELECT a.*, ROWNUM rnum FROM ( $query ORDER BY ${orderColumns.join(",")} ) a WHERE ROWNUM < ? )
                      WHERE rnum  >= ?"""
    }

    @Override
    String getDateFunction() {
        return 'SYSDATE'
    }

    @Override
    String getCreateDatabaseLink(String username, String password, String jdbcUrl) {
        // expects a URL of the form jdbc:oracle:thin:@host:port:sid
        String[] splitUrl = jdbcUrl.split(":")
        // "jdbc:oracle:thin:@host:1521:ORCL" splits into jdbc, oracle, thin, @host, 1521 and ORCL;
        // substring(1) removes the @.
        String ip = splitUrl[3].substring(1)
        String port = splitUrl[4]
        String sid = splitUrl[5]
        "CREATE DATABASE LINK $dbLinkName CONNECT TO $username IDENTIFIED BY $password USING '//$ip:$port/$sid'"
    }

    @Override
    String getDropDatabaseLink() {
        "DROP DATABASE LINK $dbLinkName"
    }

    @Override
    String databaseLinkExists() {
        "SELECT 1 FROM all_db_links WHERE db_link = UPPER('$dbLinkName')"
    }

    @Override
    String remoteLoginExists() {
        // Returns null because Oracle uses a database link here rather than a remote login.
        null
    }

    @Override
    String getDatabaseSchema() {
        "SELECT owner AS schema_name FROM all_tables WHERE table_name = \'ORGS\' "
    }

    // If we use a database link then need to append the database link name
    @Override
    String getRemoteTableName(String tableName) {
        // hasDatabaseLink comes from the parent type; with a link, "USERS" becomes "USERS@migDb".
        hasDatabaseLink ? "${tableName}@${dbLinkName}" : tableName
    }

    @Override
    String getDatabaseGrantsString(String username)  {
        // This grant allows the user to run the statement built by getCreateDatabaseLink.
        return "GRANT CREATE DATABASE LINK TO $username"
    }

    /**
     * An empty string means no extra statement is run before inserting into a table.
     */
    @Override
    String preInsertDbActions(Sql target, String tableName) {
        ""
    }

    /**
     * An empty string means no extra statement is run after inserting into a table.
     */
    @Override
    String postInsertDbActions(Sql target, String tableName) {
        ""
    }

    @Override
    String getCreateRemoteLogin(String username, String password, String jdbcUrl) {
        // No need to create a remote login
        null
    }

    /**
     * DELETE removes every row as ordinary DML, so it takes part in the current transaction and
     * fires delete triggers.
     */
    @Override
    String getScrubTableQuery(String tableName) {
        "DELETE FROM ${tableName}"
    }

    /**
     * The date's string form must match the mask: year-month-day, 24-hour time, and three
     * fractional-second digits after a colon.
     */
    @Override
    String getDateConverterFunction(date) {
        "to_timestamp('${date}', 'YYYY-MM-DD HH24:MI:SS:FF3')"
    }

    /**
     * Returns the fixed label "ORACLE".
     */
    @Override
    String toString() {
        "ORACLE"
    }
}
