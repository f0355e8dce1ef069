/*
 * Supplies the SQL Server dialect of a migration tool: mostly SQL text for catalog inspection,
 * identity and sequence reseeding, switching identity inserts, bulk toggling of triggers, foreign
 * keys and indexes, row pagination, and linked-server setup. It is a singleton whose initialize
 * call fills shared state (driver, user, link name) on first use. The linked-server and
 * remote-name methods build their text from that state, so initialize must run before them. Most
 * methods only return strings for the caller to run; the pre- and post-insert hooks also run a
 * check query on the given connection.
 */
package com.quabelor.migration

import groovy.sql.Sql
import groovy.lang.Singleton
import groovy.util.logging.Slf4j

@Slf4j
@Singleton
class SQLServerDatabaseType extends DatabaseType {
    /**
     * SQL Server joins strings with + instead of the standard || operator.
     */
    @Override
    String concatOp() {
        '+'
    }

    @Override
    void initialize(String jdbcUrl, String userName) {
        if (!instance.database) {
            instance.database = 'sqlserver'
            instance.driverClass = 'net.sourceforge.jtds.jdbc.Driver'
            instance.userName = userName
            // host part of a URL like jdbc:jtds:sqlserver://host:port/...
            instance.dbLinkName = jdbcUrl.split(':')[3].substring(2)
        }
    }

    /**
     * Returns one row per column of each user table. dataLength is '11' for datetime and
     * 'precision.scale' for numeric, so numeric(10,2) gives '10.2' and a missing precision becomes
     * 38. Other types use the character length, which is null for types without one. hasdef is 1
     * when the column has a default.
     */
    @Override
    String getListTablesQuery() {
        "SELECT c.table_name AS tableName, c.column_name AS columnName, c.data_type AS dataType, c.is_nullable AS nullable " +
        ", CASE WHEN c.column_default IS NULL THEN 0 ELSE 1 END AS hasdef " +
        ", CASE WHEN c.data_type = 'datetime' THEN '11' WHEN c.data_type = 'numeric' THEN ISNULL(CAST(c.numeric_precision AS VARCHAR), '38') + '.' + CAST(c.numeric_scale AS VARCHAR) ELSE CAST(c.character_maximum_length AS VARCHAR) END AS dataLength " +
        "FROM sys.objects o " +
        ", information_schema.columns c " +
        "WHERE o.name = c.table_name " +
        "AND o.type_desc = 'USER_TABLE' " +
        "ORDER BY 1, 2"
    }

    /**
     * The :object_type value is matched as a suffix of type_desc, so 'PROCEDURE' matches
     * 'SQL_STORED_PROCEDURE'.
     */
    @Override
    String getUserObjectsQuery() {
        "SELECT o.name AS objectName FROM sys.objects o WHERE o.type_desc LIKE '%' + :object_type ORDER BY 1"
    }

    /**
     * Uses the same dataLength encoding as the table listing, applied to routine parameters. Rows
     * are ordered by routine name and then parameter name, not by ordinal position.
     */
    @Override
    String getUserObjectArgumentsQuery() {
        "SELECT p.specific_name AS objectName, p.parameter_name AS argumentName, p.ordinal_position AS position, p.data_type AS dataType, p.parameter_mode AS direction " +
        ", CASE WHEN p.data_type = 'datetime' THEN '11' WHEN p.data_type = 'numeric' THEN ISNULL(CAST(p.numeric_precision AS VARCHAR), '38') + '.' + CAST(p.numeric_scale AS VARCHAR) ELSE CAST(p.character_maximum_length AS VARCHAR) END AS dataLength " +
        "FROM sys.objects o " +
        ", information_schema.parameters p " +
        "WHERE p.specific_name = o.name " +
        "AND o.type_desc LIKE '%' + :object_type " +
        "ORDER BY 1, 2"
    }

    @Override
    String getUserViewsQuery() {
        "SELECT v.table_name AS view_name, v.view_definition AS text FROM information_schema.views v"
    }

    @Override
    String getUserSequencesQuery() {
        // This dialect supplies no sequence listing query, so the result is null.
        return null
    }

    /**
     * A :constraint_type of 'P' selects primary keys and 'C' selects checks; any other code
     * selects unique constraints. Only check constraints find a row in sys.check_constraints, so
     * ISNULL reports every other constraint as ENABLED. There is one row per constrained column.
     */
    @Override
    String getUserTableConstraintsQuery() {
        "SELECT tc.constraint_name AS constraintName, CASE WHEN ISNULL(cc.is_disabled, 0) = 0 THEN 'ENABLED' ELSE 'DISABLED' END  AS status, ccu.column_name AS columnName, NULL as referenceTable, -1 AS position, cc.definition AS condition " +
        "FROM information_schema.table_constraints tc " +
        "LEFT JOIN information_schema.constraint_column_usage ccu ON tc.constraint_name = ccu.constraint_name " +
        "LEFT JOIN sys.check_constraints cc ON tc.constraint_name = cc.name " +
        "WHERE tc.table_name = :table_name " +
        "AND tc.constraint_type = CASE WHEN :constraint_type = 'P' THEN 'PRIMARY KEY' WHEN :constraint_type = 'C' THEN 'CHECK' ELSE 'UNIQUE' END " +
        "ORDER BY 1, 2"
    }

    /**
     * Only the code 'R' maps to type 'F'. Any other code yields NULL, and an equality test against
     * NULL matches nothing, so the result is empty. referenceTable comes from the referenced
     * object's name.
     */
    @Override
    String getUserTableForeignKeysQuery() {
        "SELECT fk.name AS constraintName, CASE WHEN fk.is_disabled = 0 THEN 'ENABLED' ELSE 'DISABLED' END  AS status, ccu.column_name AS columnName, o.name as referenceTable, -1 AS position, NULL AS condition " +
        "FROM sys.foreign_keys fk " +
        "LEFT JOIN information_schema.constraint_column_usage ccu ON fk.name = ccu.constraint_name " +
        "LEFT JOIN sys.objects o ON fk.referenced_object_id = o.object_id " +
        "WHERE ccu.table_name = :table_name " +
        "AND fk.type = CASE WHEN :constraint_type = 'R' THEN 'F' END " +
        "ORDER BY 1, 2"
    }

    /**
     * An :index_type of 'UNIQUE' selects unique indexes and any other value selects non-unique
     * ones. The bit columns are compared with 'true'/'false' strings, which SQL Server converts to
     * bits.
     */
    @Override
    String getUserTableIndexesQuery() {
        """SELECT ind.name AS indexName, col.name AS columnName, CASE WHEN ic.is_descending_key = 'false' THEN 'ASC' ELSE 'DESC' END AS direction,
                      ind.type_desc as typeDesc, ind.is_primary_key as isPrimaryKey, ind.is_unique_constraint as isUniqueConstraint
                      FROM sys.indexes ind
                      INNER JOIN sys.index_columns ic ON  ind.object_id = ic.object_id and ind.index_id = ic.index_id
                      INNER JOIN sys.columns col ON ic.object_id = col.object_id and ic.column_id = col.column_id
                      INNER JOIN sys.tables t ON ind.object_id = t.object_id
                      WHERE is_unique = CASE WHEN :index_type = 'UNIQUE' THEN 'true' ELSE 'false' END
                      AND t.name = :table_name
                      ORDER BY 1, ic.key_ordinal"""
    }

    /**
     * The table and column names are inserted straight into the SQL text.
     */
    @Override
    String getMaxIdQuery(String tableName, String columnName) {
        "SELECT MAX(${columnName}) as theMax FROM ${tableName}"
    }

    /**
     * With an identity column, the current identity value is read. REV_SEQ reads the highest
     * REV_IDENTITY_SEQ. Any other name is treated as a table with a NEXT_VAL column. For the last
     * two, an empty table returns -1.
     */
    @Override
    String getMaxSequenceIdQuery(String tableName, String sequenceName, boolean hasIdentity) {
        String query = null

        if (hasIdentity) {
            query = "SELECT IDENT_CURRENT(TABLE_NAME) AS theSequence from INFORMATION_SCHEMA.TABLES " +
                    "WHERE OBJECTPROPERTY(OBJECT_ID(TABLE_NAME), 'TableHasIdentity') = 1 AND TABLE_NAME = '${tableName}'"
        } else if (sequenceName.equalsIgnoreCase('REV_SEQ')) {
            query = "SELECT ISNULL(MAX(REV_IDENTITY_SEQ), -1) AS theSequence FROM REV_SEQ"
        } else {
            query = "SELECT ISNULL(MAX(NEXT_VAL), -1) AS theSequence FROM " + sequenceName
        }

        log.debug(query)

        query
    }

    /**
     * Without a value, CHECKIDENT RESEED on an identity table resets the seed from the column's
     * current maximum. For REV_SEQ, a maximum of 100 and an increment of 50 give a seed of 150,
     * and an empty table gives 1 + increment. The table is then emptied and refilled with a single
     * default row. isSequenceNull inserts a first row holding the increment; otherwise NEXT_VAL is
     * raised by the increment.
     */
    @Override
    String reseedSequence(String tableName, String sequenceName, long increment, boolean hasIdentity, boolean isSequenceNull = false) {
        String query = null

        if (hasIdentity) {
            query = "DBCC CHECKIDENT ('${tableName}', RESEED)"
        } else if (sequenceName.equalsIgnoreCase('REV_SEQ')) {
            query = "DECLARE @IdentitySeed INT " +
                    "SET @IdentitySeed = (SELECT ISNULL(MAX(REV_IDENTITY_SEQ), 1) + ${increment} AS theSequence FROM REV_SEQ) " +
                    "DBCC CHECKIDENT('rev_seq', RESEED, @IdentitySeed) " +
                    "DELETE FROM REV_SEQ " +
                    "INSERT INTO REV_SEQ DEFAULT VALUES"
        } else if (isSequenceNull) {
            query = "INSERT INTO ${sequenceName} VALUES (${increment})"
        } else {
            query = "UPDATE ${sequenceName} SET NEXT_VAL = NEXT_VAL + ${increment}"
        }

        log.debug(query)

        query
    }

    @Override
    String preInsertDbActions(Sql target, String tableName) {
        // OBJECTPROPERTY returns 1 when the table has an identity column and 0 when it does not.
        def row = target.firstRow(getTableHasIdentity(tableName))

        // A table without an identity column needs no extra statement, so an empty string is
        // returned.
        if (row[0] == 0) {
            return ""
        }
        // The check skips building the message string when debug logging is off.
        if (log.debugEnabled) {
            log.debug("SET IDENTITY_INSERT " + tableName + " ON")
        }
        // The caller runs this text so explicit identity values from the source rows can be
        // inserted.
        return getSetIdentity(tableName, "ON")
    }

    private String getTableHasIdentity(String tableName) {
        return "SELECT OBJECTPROPERTY(object_id('${tableName}'), 'TableHasIdentity')"
    }

    /**
     * The surrounding spaces let the fragment sit beside other SQL text without running words
     * together.
     */
    private String getSetIdentity(String tableName, String onOff) {
        return " SET IDENTITY_INSERT $tableName $onOff "
    }

    /**
     * Mirrors preInsertDbActions with the same identity check, returning the OFF statement to
     * close the identity-insert window that the pre-insert hook opened.
     */
    @Override
    String postInsertDbActions(Sql target, String tableName) {
        def row = target.firstRow(getTableHasIdentity(tableName))

        if (row[0] == 0) {
            return ""
        }

        if (log.debugEnabled) {
            log.debug("SET IDENTITY_INSERT " + tableName + " OFF")
        }
        return getSetIdentity(tableName, "OFF")
    }

    @Override
    String getBulkAlterTriggersQuery(boolean enable) {
        // desiredStat is built into the text by Groovy before sending, while @tableName is joined
        // by SQL Server at run time inside EXECUTE.
        String desiredStat = getEnableDisable(enable)
        // A server-side cursor walks the distinct user table names and runs a dynamic ALTER TABLE
        // for each one, so the whole job is a single batch.
        return """declare @tableName varchar(200)

                        declare cur cursor for (SELECT distinct(c.table_name) AS tableName FROM sys.objects o, information_schema.columns c
                        					           WHERE o.name = c.table_name AND o.type_desc = 'USER_TABLE')
                        open cur
                        fetch next from cur into @tableName
                        while(@@Fetch_Status = 0)
                        begin
                            EXECUTE('ALTER TABLE '+@tableName+' ${desiredStat} TRIGGER ALL')
                            fetch next from cur into @tableName
                        end
                        close cur
                        deallocate cur"""
    }

    @Override
    String getAlterTriggersQuery(String tableName, boolean enable) {
        return "ALTER TABLE $tableName ${getEnableDisable(enable)} TRIGGER ALL"
    }

    /**
     * CHECK turns the constraint back on and NOCHECK turns it off.
     */
    @Override
    String getAlterConstraintQuery(String tableName, String constraintName, boolean enable) {
        String action = enable ? 'CHECK' : 'NOCHECK'

        return "ALTER TABLE $tableName ${action} CONSTRAINT $constraintName"
    }

    /**
     * Only foreign key constraints on user tables are toggled, each by a dynamic ALTER TABLE run
     * from the cursor loop.
     */
    @Override
    String getBulkAlterConstraintQuery(boolean enable) {
        String action = enable ? 'CHECK' : 'NOCHECK'

        return """declare @constraintName varchar (200)
                    declare @tableName varchar (200)

                    declare cur cursor for (
                            SELECT OBJECT_NAME(object_id) AS constraintName, OBJECT_NAME(parent_object_id) AS tableName
                                FROM sys.objects
                                WHERE type_desc LIKE '%CONSTRAINT'
                                      AND OBJECT_NAME(parent_object_id) IN (
                                        SELECT distinct(c.table_name) AS tableName FROM sys.objects o, information_schema.columns c
                                        WHERE o.name = c.table_name AND o.type_desc = 'USER_TABLE'
                                      )
                                      AND type_desc = 'FOREIGN_KEY_CONSTRAINT')

                    open cur
                    Fetch next from cur into @constraintName, @tableName
                    While(@@Fetch_Status = 0)
                    Begin
                        execute('ALTER TABLE '+@tableName+' ${action} CONSTRAINT '+@constraintName)
                        Fetch next from cur into @constraintName, @tableName
                    End
                    close cur
                    deallocate cur"""
    }

    @Override
    String getTableConstraintQuery(String tableName, boolean enable) {
        // Lists the foreign key constraints whose parent is the named table, along with their
        // type.
        return """SELECT OBJECT_NAME(object_id) AS constraintName,
                    type_desc AS constraintType
                    FROM sys.objects
                    WHERE type_desc LIKE '%CONSTRAINT' AND OBJECT_NAME(parent_object_id)='$tableName'
                    AND type_desc = 'FOREIGN_KEY_CONSTRAINT'"""
    }

    @Override
    String getAlterIndexQuery(String tableName, String indexName, boolean enable) {
        // REBUILD brings a disabled index back into use, and DISABLE takes it out of use.
        String action = enable ? 'REBUILD' : 'DISABLE'

        return "ALTER INDEX ${indexName} ON ${tableName} ${action}"
    }

    /**
     * Only non-unique indexes of user tables are touched. The join through index_columns yields
     * one cursor row per indexed column, so a multi-column index is altered once for each of its
     * columns.
     */
    @Override
    String getBulkAlterIndexQuery(boolean enable) {
        String action = enable ? 'REBUILD' : 'DISABLE'

        return """declare @indexName varchar(200)
            declare @tableName varchar(200)

            declare cur cursor for (SELECT ind.name AS indexName, t.name as tableName
            					   FROM sys.indexes ind
            					   INNER JOIN sys.index_columns ic ON  ind.object_id = ic.object_id and ind.index_id = ic.index_id
            					   INNER JOIN sys.columns col ON ic.object_id = col.object_id and ic.column_id = col.column_id
            					   INNER JOIN sys.tables t ON ind.object_id = t.object_id
            					   WHERE is_unique = 'false' AND t.name IN (
            					           SELECT distinct(c.table_name) AS tableName FROM sys.objects o, information_schema.columns c
            					           WHERE o.name = c.table_name AND o.type_desc = 'USER_TABLE'
            					   ))

            open cur
            fetch next from cur into @indexName, @tableName
            while(@@Fetch_Status = 0)
            begin
                EXECUTE('ALTER INDEX '+@indexName+' ON '+@tableName+' ${action}')
                fetch next from cur into @indexName, @tableName
            end

            close cur
            deallocate cur"""

    }

    /**
     * Takes the part of each databasechangelog filename between the first '/' and '.xml', so
     * 'changelog/512.xml' gives '512'. The ids sort numerically with the newest first, so each
     * must cast to a number.
     */
    @Override
    String getDatabasePatchVersion() {
        "SELECT id FROM ( " +
        "SELECT DISTINCT (SUBSTRING(filename, CHARINDEX('/', filename, 1) + 1, LEN(filename) - CHARINDEX('/', filename, 1) - LEN(SUBSTRING(filename, CHARINDEX('.xml', filename, 1), LEN(filename))))) AS id " +
        " FROM databasechangelog ) t " +
        "ORDER BY CAST(id AS NUMERIC) DESC"
    }

    /**
     * ROW_NUMBER counts from 1. The first parameter is an exclusive upper bound and the second an
     * inclusive lower bound, so 101 and 1 return rows 1 to 100.
     */
    @Override
    String getPaginatingSelectQuery(String query, List<String> orderColumns) {
        return """SELECT * FROM (
                          SELECT
                            ROW_NUMBER() OVER (ORDER BY ${orderColumns.join(",")}) AS rnum, r.*
                          FROM ( $query ) r
                        ) t
                        WHERE rnum < ? AND rnum >= ?"""
    }

    @Override
    String getDateFunction() {
        'GETDATE()'
    }

    /**
     * The linked server is named after the host taken from the JDBC URL in initialize.
     */
    @Override
    String getCreateDatabaseLink(String username, String password, String jdbcUrl) {
        "exec sp_addlinkedserver @server = N'${dbLinkName}', @srvproduct=N'SQL Server'"
    }

    /**
     * A NULL local login maps every local login to the given remote user and password.
     */
    @Override
    String getCreateRemoteLogin(String username, String password, String jdbcUrl) {
        "exec sp_addlinkedsrvlogin @rmtsrvname = N'${dbLinkName}', @locallogin = NULL , @useself = N'False', @rmtuser = N'${username}', @rmtpassword = N'${password}'"
    }

    /**
     * droplogins also removes the login mappings tied to the linked server.
     */
    @Override
    String getDropDatabaseLink() {
        "exec sp_dropserver @server=N'${dbLinkName}', @droplogins='droplogins'"
    }

    @Override
    String databaseLinkExists() {
        "SELECT 1 FROM sys.servers WHERE name = N'${dbLinkName}'"
    }

    /**
     * Returns a row only when a mapping to the initialized user, one that does not reuse the
     * caller's own credentials, exists on the linked server.
     */
    @Override
    String remoteLoginExists() {
        """SELECT 1
                    FROM sys.linked_logins as l, sys.servers as s
                   WHERE l.server_id = s.server_id
                     AND s.name=N'${dbLinkName}'
                     AND l.uses_self_credential = 0
                     AND l.remote_name = '${userName}' """
    }

    /**
     * Reads the schema that owns the ORGS table.
     */
    @Override
    String getDatabaseSchema() {
        """SELECT s.name AS schema_name
                        FROM sys.Tables t
                        INNER JOIN sys.schemas s ON s.schema_id = t.schema_id
                       WHERE t.name = 'ORGS' """
    }

    @Override
    String getRemoteTableName(String tableName) {
        // With a link, this builds a four-part name in which userName fills the database position:
        // link, user, schema, then table. Otherwise the bare table name is returned.
        hasDatabaseLink ? "[${dbLinkName}].[${userName}].[${schemaName}].${tableName}" : tableName
    }

    @Override
    String getDatabaseGrantsString(String username) {
        // Both GRANT statements go out as one batch, separated only by whitespace.
        return "GRANT ALTER ANY LINKED SERVER TO ${username}" +
        "  GRANT ALTER ANY LOGIN TO ${username}"
    }

    @Override
    String getScrubTableQuery(String tableName) {
        "DELETE FROM ${tableName}"
    }

    /**
     * Style 121 parses 'yyyy-mm-dd hh:mi:ss.mmm', so the date's string form must follow that
     * layout.
     */
    @Override
    String getDateConverterFunction(Object date) {
        "convert(datetime, '${date}', 121)"
    }

    @Override
    String toString() {
        'SQLSERVER'
    }
}
