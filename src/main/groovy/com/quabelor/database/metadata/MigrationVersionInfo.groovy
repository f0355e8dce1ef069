/*
 * Immutable value object that records where a migration starts and ends: the database revision,
 * patch version and id on each side. Equality and hash code cover all six properties.
 */
package com.quabelor.database.metadata

import groovy.transform.EqualsAndHashCode

@EqualsAndHashCode
class MigrationVersionInfo {

    final long sourceDatabaseVersion
    final long targetDatabaseVersion
    final String sourcePatch
    final String sourceId
    final String targetPatch
    final String targetId

    /**
     * Arguments give both patches before both ids, which differs from the field order. Since all
     * four are Strings, swapping them still compiles.
     */
    MigrationVersionInfo(long sourceDatabaseVersion, long targetDatabaseVersion, String sourcePatch, String targetPatch, String sourceId, String targetId) {
        this.sourceDatabaseVersion = sourceDatabaseVersion
        this.targetDatabaseVersion = targetDatabaseVersion
        this.sourcePatch = sourcePatch
        this.targetPatch = targetPatch
        this.sourceId = sourceId
        this.targetId = targetId
    }

    /**
     * Ids are left out of the text, so two unequal instances can print identically.
     */
    String toString() {
        return "From source patch version ${sourcePatch} at revision ${sourceDatabaseVersion} to target patch version ${targetPatch} at revision ${targetDatabaseVersion}"
    }
}
