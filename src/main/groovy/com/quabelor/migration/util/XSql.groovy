/*
 * Extends Groovy's Sql so that parameters holding Oracle CLOB or BLOB values are bound as
 * character or binary streams taken from the LOB, while every other parameter keeps the inherited
 * binding. The constructors only hand their argument to the matching Sql constructor, so
 * connection and statement handling stay as Sql provides them.
 */
package com.quabelor.migration.util

import groovy.sql.Sql
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.SQLException
import javax.sql.DataSource
import oracle.sql.BLOB
import oracle.sql.CLOB

class XSql extends Sql {

    XSql(Sql sql) {
        super(sql)
    }

    XSql(Connection connection) {
        super(connection)
    }

    XSql(DataSource dataSource) {
        super(dataSource)
    }

    // Oracle LOBs are bound as streams; everything else goes through Sql's default binding
    @Override
    protected void setObject(PreparedStatement statement, int i, Object value) {
        if (value instanceof CLOB || value instanceof BLOB) {
            try {
                if (value instanceof CLOB) {
                    // Uses the JDBC overload without a length, so the driver reads the LOB's
                    // reader through to its end.
                    statement.setCharacterStream(i, value.getCharacterStream())
                } else if (value instanceof BLOB) {
                    statement.setBinaryStream(i, value.getBinaryStream())
                }
            } catch (SQLException e) {
                if (value == null) {
                    SQLException se = new SQLException("Your JDBC driver may not support null arguments for setObject. Consider using Groovy's InParameter feature." +
                        (e.getMessage() == null ? '' : ' (CAUSE: ' + e.getMessage() + ')'))
                    se.setNextException(e)
                    throw se
                } else {
                    // A driver error raised while binding the stream reaches the caller unchanged.
                    throw e
                }
            }
        } else {
            super.setObject(statement, i, value)
        }
    }
}
