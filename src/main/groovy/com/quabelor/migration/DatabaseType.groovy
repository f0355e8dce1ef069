/*
 * Chooses a database dialect object from a JDBC URL and sets it up with the user name. Callers
 * then use it through this abstract base to get dialect-specific SQL text: queries for listing
 * tables and user objects, trigger, constraint and index toggles, sequence reseeding, pagination
 * and database links. getInstance accepts either a raw URL or a groovy Sql object, and the Sql
 * form resolves the URL first. Each lookup calls initialize on the returned object before handing
 * it out.
 */
package com.quabelor.migration

import groovy.sql.Sql
import groovy.util.logging.Slf4j

import java.sql.Connection

@Slf4j
public abstract class DatabaseType {
    public static final String ORACLE='ORACLE'
    public static final String SQLSERVER='SQLSERVER'
    public static final String H2='H2'
    public static final String DB2='DB2'

    /**
     * Declared protected rather than as a property, so outside code reads it only through
     * getUserName below.
     */
    protected String userName
    String database
    String driverClass
    String schemaName
    /**
     * Starts false until something sets it.
     */
    boolean hasDatabaseLink=false
    String dbLinkName
    Map targetSchema

    //***************************
    // STATIC METHODS
    //***************************
    static DatabaseType getInstance(String jdbcUrl, String userName) {
        DatabaseType type=null

        // Checks run in this order and the first match wins, case-insensitively; for example,
        // "jdbc:h2:mem:oracletest" contains "oracle" and resolves to Oracle, not H2.
        if (jdbcUrl.toLowerCase().contains('oracle'))
            type = OracleDatabaseType.instance
        else if (jdbcUrl.toLowerCase().contains('sqlserver'))
            type = SQLServerDatabaseType.instance
        else if (jdbcUrl.toLowerCase().contains('h2'))
            type = H2DatabaseType.instance
        else if (jdbcUrl.toLowerCase().contains('db2'))
            type = DB2DatabaseType.instance
        else
            throw new IllegalArgumentException('Unknown database type.')

        // Runs on every lookup, so the returned object carries the URL and user name of the latest
        // call.
        type.initialize(jdbcUrl,userName)
        return type
    }

    static DatabaseType getInstance(Sql sql, String userName) {
        // Groovy truth: a null connection sends control to the data-source branch.
        if (sql.connection)
            return getInstance(sql.connection.metaData.URL, userName)
        else {
            //the connection is not populated in the sql object, so get it from the data source.
            Connection connection = null
            DatabaseType type=null
            try {
                // Borrows a connection only to read its URL; the finally block closes it even when
                // getInstance throws for an unknown database type.
                connection = sql.dataSource.connection

                //prefer the connection's url property, fall back to the metaData URL.
                String url = connection.hasProperty('url') ? connection.url : connection.metaData.URL
                type = getInstance(url, userName)

            } finally {
                if (connection != null) connection.close()
            }
            return type
        }
    }

    /**
     * Shared helper that gives subclasses the keyword to put into the ALTER statements they build.
     */
    protected String getEnableDisable(boolean enable) {
        enable ? 'ENABLE' : 'DISABLE'
    }

    //***************************
    // INSTANCE METHODS
    //***************************
    public abstract void initialize(String jdbcUrl, String userName)

    public abstract String concatOp()

    public abstract String getListTablesQuery()

    public abstract String getBulkAlterTriggersQuery(boolean enable)

    public abstract String getAlterTriggersQuery(String tableName, boolean enable)

    public abstract String getAlterConstraintQuery(String tableName, String constraintName, boolean enable)

    public abstract String getTableConstraintQuery(String tableName, boolean enable)

    public abstract String getBulkAlterConstraintQuery(boolean enable)

    public abstract String getAlterIndexQuery(String tableName, String indexName, boolean enable)

    public abstract String getBulkAlterIndexQuery(boolean enable)

    public abstract String getUserObjectsQuery()

    public abstract String getUserObjectArgumentsQuery()

    public abstract String getUserViewsQuery()

    public abstract String getUserSequencesQuery()

    public abstract String getUserTableConstraintsQuery()

    public abstract String getUserTableForeignKeysQuery()

    public abstract String getUserTableIndexesQuery()

    public abstract String getMaxIdQuery(String tableName, String columnName)

    public abstract String getMaxSequenceIdQuery(String tableName, String sequenceName, boolean hasIdentity)

    public abstract String reseedSequence(String tableName, String sequenceName, long increment, boolean hasIdentity, boolean isSequenceNull)

    public abstract String preInsertDbActions(Sql sql, String tableName)

    public abstract String postInsertDbActions(Sql sql, String tableName)

    public abstract String getDatabasePatchVersion()

    public abstract String getPaginatingSelectQuery(String query, List<String> orderColumns)

    public abstract String getDateFunction()

    public abstract String getCreateDatabaseLink(String userName, String password, String jdbcUrl)

    public abstract String getCreateRemoteLogin(String userName, String password, String jdbcUrl)

    public abstract String getDropDatabaseLink()

    public abstract String databaseLinkExists()

    public abstract String remoteLoginExists()

    public abstract String getDatabaseSchema()

    public abstract String getRemoteTableName(String table)

    public abstract String getDatabaseGrantsString(String dbLinkName)

    public abstract String getScrubTableQuery(String tableName)

    public abstract String getDateConverterFunction(def value)

    String getUserName() {
        userName
    }
}
