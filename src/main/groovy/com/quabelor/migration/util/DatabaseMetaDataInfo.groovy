/*
 * Snapshots selected JDBC connection metadata, named in PROP_KEYS, into a read-only map built once
 * in the constructor.
 */
package com.quabelor.migration.util

import java.sql.DatabaseMetaData

class DatabaseMetaDataInfo {

    public static final List<String> PROP_KEYS = ['databaseProductName', 'databaseMajorVersion', 'databaseMinorVersion', 'driverName', 'driverVersion', 'URL', 'userName', 'readOnly']

    public final Map<String, String> info

    public DatabaseMetaDataInfo(DatabaseMetaData databaseMetaData) {
        Map info = [:]
        // Values are read through Groovy's bean properties map; a key with no matching getter
        // stores null.
        PROP_KEYS.each { String key ->
            info[key] = databaseMetaData.properties[key]
        }

        this.info = info.asImmutable()
    }

}
