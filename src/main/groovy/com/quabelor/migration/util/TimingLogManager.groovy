/*
 * Sums up the timing report that DatabaseMigrator.migrate builds: the validation, migration and
 * total times, the tables and rows that TableMigrator copied and the number of constraint, index
 * and trigger failures that DatabaseJanitor returned while the tables were disabled and enabled.
 */
package com.quabelor.migration.util

class TimingLogManager {

    /**
     * Keys of the phase timings in the report map.
     */
    enum MigrationPhases { SCHEMA, VALIDATION, MIGRATION }

    /**
     * Keys of the failure maps that DatabaseJanitor.alterTableTriggersIndexesAndConstraints returns.
     */
    enum ErrorMapTypes { INDEXES, CONSTRAINTS, TRIGGERS }

    /**
     * Copy times are the entries of MIGRATION.copyTimes that hold rows; the other entries there are
     * janitor failure maps. Without a MIGRATION entry, as after a failed validation, nothing was
     * copied.
     */
    static Map aggregateResults(Map timingResults) {
        Map migration = timingResults[MigrationPhases.MIGRATION.name()] ?: [:]
        Map copyTimes = migration.copyTimes ?: [:]
        Collection copied = copyTimes.values().findAll { it instanceof Map && it.containsKey('rows') }
        Map failures = [:]
        ErrorMapTypes.values().each { type ->
            failures[type.name()] = copyTimes.values().sum(0) { it instanceof Map && it[type.name()] instanceof Map ? it[type.name()].size() : 0 }
        }
        [validationTime: timingResults[MigrationPhases.SCHEMA.name()]?.get(MigrationPhases.VALIDATION.name())?.time,
         migrationTime : migration.totalTime,
         totalTime     : timingResults.totalTime,
         tables        : copied.size(),
         rows          : copied.sum(0) { it.rows },
         failures      : failures]
    }

    static String format(Map synopsis) {
        """\
Validation time: ${synopsis.validationTime} ms
Migration time: ${synopsis.migrationTime} ms
Total time: ${synopsis.totalTime} ms
Tables copied: ${synopsis.tables}
Rows copied: ${synopsis.rows}
Failures: ${synopsis.failures.collect { type, count -> "$type $count" }.join(', ')}"""
    }
}
