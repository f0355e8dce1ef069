/*
 * Supplies the H2 dialect of `DatabaseType` as one shared singleton. `initialize` fills the
 * connection fields on that instance, but only on the first call. The only real SQL it builds is
 * the table-and-column listing read from `INFORMATION_SCHEMA`. The pre- and post-insert hooks
 * return an empty string, and every other dialect hook in the file returns null.
 */
package com.quabelor.migration

import groovy.sql.Sql
import groovy.lang.Singleton
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Singleton
class H2DatabaseType extends DatabaseType
{
    private static final Logger log = LoggerFactory.getLogger(H2DatabaseType)

    // Operator H2 uses to join string expressions inside generated SQL.
    String concatOp() { return '||' }

    @Override
    void initialize(String jdbcUrl, String userName)
    {
        // Guard keyed on `database` being unset, so only the first call takes effect; a later call
        // with a different `userName` leaves the first value in place.
        if (!instance.database) {
            instance.database = 'h2'
            instance.driverClass = 'org.h2.Driver'
            instance.userName = userName
            instance.dbLinkName = ''
        }
    }

    // Returns one row per table and column for base tables in the `PUBLIC` schema, sorted by table
    // name then column name. The LEFT JOIN keeps a table even if it matches no column, and then
    // its column fields are null. `dataLength` is text: precision and scale joined by a dot when
    // `data_type` is NUMERIC or DECIMAL (2 or 3), with '38' in place of a null precision;
    // otherwise it is the character maximum length.
    String getListTablesQuery() {
        return """SELECT t.TABLE_NAME as tableName, c.COLUMN_NAME AS columnName, c.DATA_TYPE AS dataType,
                             c.NULLABLE as nullable,
                             CASE WHEN c.data_type IN (2, 3) THEN ISNULL(CAST(c.numeric_precision AS VARCHAR), '38') || '.' || CAST(c.numeric_scale AS VARCHAR) ELSE CAST(c.character_maximum_length AS VARCHAR) END AS dataLength
                             FROM INFORMATION_SCHEMA.TABLES as t
                             LEFT JOIN INFORMATION_SCHEMA.COLUMNS as c ON t.TABLE_SCHEMA = c.TABLE_SCHEMA AND t.TABLE_NAME = c.TABLE_NAME
                             WHERE t.TABLE_SCHEMA='PUBLIC' AND t.TABLE_TYPE='TABLE'
                             ORDER BY t.TABLE_NAME, c.COLUMN_NAME"""
    }

    // Trigger, constraint and index hooks, like the other query getters below, give null for H2
    // instead of SQL.
    String getBulkAlterTriggersQuery(boolean enable) {
        return null
    }

    String getAlterTriggersQuery(String tableName, boolean enable) {
        return null
    }

    String getAlterConstraintQuery(String tableName, String constraintName, boolean enable) {
        return null
    }

    String getTableConstraintQuery(String tableName, boolean enable) {
        return null
    }

    String getBulkAlterConstraintQuery(boolean enable)
    {
        return null
    }

    String getAlterIndexQuery(String tableName, String indexName, boolean enable) {
        return null
    }

    String getBulkAlterIndexQuery(boolean enable) {
        return null
    }

    String getUserObjectsQuery() {
        return null
    }

    String getUserObjectArgumentsQuery() {
        return null
    }

    String getUserViewsQuery() {
        return null
    }

    String getUserSequencesQuery() {
        return null
    }

    String getUserTableConstraintsQuery() {
        return null
    }

    String getUserTableForeignKeysQuery() {
        return null
    }

    String getUserTableIndexesQuery() {
        return null
    }

    String getMaxIdQuery(String tableName, String columnName) {
        return null
    }

    String getMaxSequenceIdQuery(String tableName, String sequenceName, boolean hasIdentity)
    {
        return null
    }

    String reseedSequence(String tableName, String sequenceName, long increment, boolean hasIdentity, boolean isSequenceNull) {
        return null
    }

    // Insert hooks return an empty string, not null, so for H2 they produce no statement text.
    String preInsertDbActions(Sql target, String tableName) {
        return ''
    }

    String postInsertDbActions(Sql target, String tableName) {
        return ''
    }

    String getDatabasePatchVersion() {
        return null
    }

    String getPaginatingSelectQuery(String query, List<String> orderColumns)
    {
        return null
    }

    String getDateFunction()
    {
        return null
    }

    String getCreateDatabaseLink(String username, String password, String jdbcUrl) {
        return null
    }

    String getCreateRemoteLogin(String username, String password, String jdbcUrl) {
        return null
    }

    String getDropDatabaseLink() {
        return null
    }

    String databaseLinkExists() {
        return null
    }

    String remoteLoginExists() {
        return null
    }

    String getDatabaseSchema() {
        return null
    }

    String getRemoteTableName(String tableName) {
        return null
    }

    String getDatabaseGrantsString(String username) {
        return null
    }

    String getScrubTableQuery(String tableName) {
        return null
    }

    String getDateConverterFunction(def date) {
        return null
    }

    // Short dialect label returned for display.
    @Override
    String toString()
    {
        return 'H2'
    }
}
