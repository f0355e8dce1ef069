/*
 * Picks the migration mapping for a pair of database patch levels and checks that a source schema
 * matches the target one. findValidMapping reads each database's patch ID (or takes them as
 * numbers) and parses an XML list of mapping elements. It tries an exact match first; with
 * ignoreVersions it falls back to the last-listed mapping that neither version falls below, then
 * to the first mapping for the type; otherwise it logs why and throws. compareSchemas reads the
 * target schema through the sql and targetUser given to the constructor, downgrades some table
 * errors, and writes a JSON diff.
 */
package com.quabelor.database.metadata

import com.quabelor.migration.DatabaseType
import com.quabelor.migration.util.JsonUtil

import groovy.json.JsonBuilder
import groovy.sql.Sql
import groovy.util.logging.Log4j
import groovy.util.slurpersupport.GPathResult

@Log4j
class SchemaComparator
{
    // Logged when the source version is listed as supported but the pair still has no mapping.
    private final static String MSG_SOURCE_GOOD_TARGET_BAD = 'Target database not at required or supported patch level.'
    // Every path that cannot choose a mapping throws IllegalStateException with this message.
    private final static String MSG_QUITTING = 'Specified migration path is not supported; exiting data migration tool. Contact Examplesoft for assistance.'

    // These two fields are used only by compareSchemas, to read the target schema.
    Sql sql
    String targetUser

    // targetUser is untyped here, but Groovy converts it to String when it is stored in the String
    // field.
    SchemaComparator(Sql sql, def targetUser)
    {
        this.sql = sql
        this.targetUser = targetUser
    }

    MigrationVersionInfo findValidMapping(Sql source,
                                          Sql target,
                                          DatabaseType databaseType,
                                          Reader versionInfo,
                                          boolean ignoreVersions)
    {
        // The patch-version query comes from databaseType; the ID column of its first row is
        // coerced to long.
        long sourceVersion = source.firstRow(databaseType.getDatabasePatchVersion()).ID as long
        long targetVersion = target.firstRow(databaseType.getDatabasePatchVersion()).ID as long

        findValidMapping(sourceVersion, targetVersion, databaseType, versionInfo, ignoreVersions)
    }

    MigrationVersionInfo findValidMapping(long sourceVersion,
                                          long targetVersion,
                                          DatabaseType databaseType,
                                          Reader versionInfo,
                                          boolean ignoreVersions)
    {
        // First attempt to find exact version match
        def mappings = new XmlSlurper().parse(versionInfo)
        // Gives plain maps with long IDs in breadth-first document order, used by both the
        // fallback and the diagnostic branches.
        List availableMappings = parseMappings(mappings)

        // The type attribute is compared with the enum's toString form.
        def typeOnly = {item -> item.@databaseType == databaseType.toString()}
        Closure verifyVersions = {item ->
            typeOnly(item) &&
            item.@sourceId == sourceVersion &&
            item.@targetId == targetVersion
        }

        // find yields the first matching element, or an empty result, so the next line tests for
        // non-empty sourceId text rather than null.
        def mapping = mappings.mapping.find(verifyVersions)
        if(mapping.@sourceId?.text())
            // The measured versions are kept alongside the mapping's own patch names and IDs,
            // which stay as XML text.
            return new MigrationVersionInfo(sourceVersion, targetVersion, mapping.@'sourcePatch'.text(), mapping.@'targetPatch'.text(), mapping.@sourceId.text(), mapping.@targetId.text())

        // If that's not possible, then we fall back to using the most recent acceptable version
        if(ignoreVersions)
        {
            // reverse(false) returns a new list, leaving availableMappings untouched. For mappings
            // (10,20),(15,25),(30,40) with source 16 and target 30, (30,40) is skipped because 30
            // > 16 and (15,25) is returned.
            def reverseMappings = availableMappings.reverse(false)
            reverseMappings = reverseMappings.findAll{it.databaseType == databaseType.toString()}
            for(candidate in reverseMappings)
            {
                // Logged for every candidate examined, including ones that are then skipped.
                log.warn('Database type ' + candidate.databaseType)
                if(candidate.sourceId > sourceVersion || candidate.targetId > targetVersion)
                    continue

                log.warn('Source and/or target versions do not correspond to a supported migration path. Falling back to closest supported path of patch ' + candidate.sourcePatch + ' (' + candidate.sourceId + ') to patch ' + candidate.targetPatch + ' (' + candidate.targetId + ')')

                return new MigrationVersionInfo(sourceVersion, targetVersion, candidate.sourcePatch, candidate.targetPatch, candidate.sourceId.toString(), candidate.targetId.toString())
            }

            // Finally, if the source and/or target database(s) are too old, then we fall back to the oldest supported patch level
            mapping = mappings.mapping.find(typeOnly)
            if(mapping.@sourceId?.text())
            {
                log.warn('Source and/or target versions are patched to an earlier version than any supported migration path. Falling back to earliest supported path.')
                return new MigrationVersionInfo(sourceVersion, targetVersion, mapping.@'sourcePatch'.text(), mapping.@'targetPatch'.text(), mapping.@sourceId.text(), mapping.@targetId.text())
            }

            // Because the database is of an unsupported type, we can't get an acceptable patch level to fall back to!
            log.error("Unsupported database type " + databaseType.getClass())
            // Reached only when no mapping element carries this database type.
            throw new IllegalStateException(MSG_QUITTING)
        }
        else // ignoreVersions is false, so we're not going to use any "fallbacks" - but let's check why this combination of versions wasn't acceptable
        {
            // These lists may hold duplicates; they are used only for membership and min/max
            // checks.
            List sourceDatabaseChangelogVersionsSupported = availableMappings.findAll{it.databaseType == databaseType.toString()}.collect{it.sourceId}
            List targetDatabaseChangelogVersionsSupported = availableMappings.findAll{it.databaseType == databaseType.toString()}.collect{it.targetId}
            if(!sourceDatabaseChangelogVersionsSupported.contains(sourceVersion))
            {
                // A listed source version means the source side is fine, so the pair itself or the
                // target must be at fault.
                checkVersions('Source', sourceVersion, sourceDatabaseChangelogVersionsSupported)
            }
            else
                // Log as an error if the source is good, but not the target
                log.error(MSG_SOURCE_GOOD_TARGET_BAD)

            // Both checks only log, so control always falls through to the throw below.
            if(!targetDatabaseChangelogVersionsSupported.contains(targetVersion))
                checkVersions('Target', targetVersion, targetDatabaseChangelogVersionsSupported)
        }

        // If we've reached this point, then the source and/or target database version(s) are outside the range of supported patch levels, and we cannot proceed
        throw new IllegalStateException(MSG_QUITTING)
    }

    // Logs only when the version lies outside min..max of the supported IDs; a version inside that
    // range but not listed produces no message here.
    private void checkVersions(String title, long version, List<Long> supportedVersions)
    {
        log.debug("Checking " + title + ", for " + version + ' against ' + supportedVersions)
        // No mapping for this database type leaves nothing to compare; the caller then quits.
        if (!supportedVersions) return

        long max = supportedVersions.max()
        long min = supportedVersions.min()
        if(version > max)
        {
            log.error(title + " database is patched beyond the supported migration path; " + title + " version = " + version + " and the highest supported version is " + max)
        }
        else if(version < min)
        {
            log.error(title + " database is not patched to the required minimum version; " + title + " version = " + version + " and the lowest supported version is " + min)
        }
    }

    // breadthFirst walks the whole tree, so mapping elements are collected at any depth, not just
    // as direct children.
    List parseMappings(GPathResult mappings)
    {
        return mappings.breadthFirst().findAll{it.name() == 'mapping'}.collect {mapping ->
            ['databaseType': mapping.@'databaseType'?.text(),
             'sourcePatch': mapping.@'sourcePatch'?.text(),
             'sourceId': (mapping.@'sourceId'?.text() as long),
             'targetPatch': mapping.@'targetPatch'?.text(),
             'targetId': (mapping.@'targetId'?.text() as long)]
        }
    }

    // Returns true when no FATAL result survives post-processing; warnings alone still pass.
    boolean compareSchemas(Map sourceSchema, File diffFile)
    {
        SchemaMetaData schemaMetaData = new SchemaMetaData(sql, targetUser)
        Map target = schemaMetaData.getSchema()

        // Differences are keyed by category and object name, holding only objects present in the
        // source.
        Map results = compare(sourceSchema, target)

        // Runs before serialization so downgraded table entries no longer count toward the FATAL
        // check.
        postProcessResults(results)

        // pretty print
        JsonBuilder builder = new JsonBuilder(results)
        // The FATAL test below searches this whole JSON text, so the word anywhere in the output
        // fails the comparison.
        String resultOutput = builder.toPrettyString()

        // An empty map is false in Groovy, so the diff file is written and the error logged only
        // when differences exist.
        if(results)
        {
            JsonUtil.generateJsonFile(diffFile, builder)
            log.error('Schema in the source database is not entirely as expected. Please consult this file for details: ' + diffFile.absolutePath)
        }
        // Return whether or not the source schema compares sufficiently well to the target type to be migrated.
        // Warnings are okay; only errors fail the compatibility tests
        return (resultOutput.indexOf('FATAL') == -1)
    }

    private void postProcessResults(Map results)
    {
        // ==~ needs a whole-string match, so only table names starting with DS_ are affected.
        results.TABLES.findAll{tableName, v -> tableName ==~ 'DS_.*'}.each{tableName, values ->
            ['TABLE', 'CONSTRAINTS', 'COLUMNS'].each {type ->
                if(values."$type")
                {
                    // Each result under TABLE, CONSTRAINTS or COLUMNS is changed in place, so the
                    // same objects in results change.
                    values."$type".each {violation ->
                        if(violation.errorLevel == ComparisonResult.ErrorLevel.FATAL)
                        {
                            log.debug('Changing to warning level for table schema violation on ' + tableName + '.' + violation.objectName)
                            violation.errorLevel = ComparisonResult.ErrorLevel.WARN
                        }
                    }
                }
            }
        }
    }

    // For the five categories, each source object is compared with the target object of the same
    // key, which is null when the target lacks it.
    private Map compare(Object source, Object target)
    {
        def results = [:]
        ['TABLES', 'TYPES', 'TRIGGERS', 'FUNCTIONS', 'PROCEDURES'].each{item ->
            source."$item".each{key, value ->
                def comparisonResult = value.compareWith(target."$item"."$key")
                // A null result means the objects match, so category maps are created only when
                // needed.
                if(comparisonResult != null)
                {
                    if(results."$item" == null)
                        results."$item" = [:]
                    results."$item"."$key" = comparisonResult
                }
            }
        }

        // If additional items have been added to the target, don't count them as part of the schema comparison
        // Hence this is source-centric, rather than using symmetric difference: i.e. results are bounded by source
        def diffViews = source.VIEWS - target.VIEWS
        diffViews.each{key, value ->
            def comparisonResult = new ComparisonResult()
            comparisonResult.setErrorType(ComparisonResult.ErrorType.MISSING)
            comparisonResult.setDetails([key + ' is missing'])
            comparisonResult.setObjectName(key)
            comparisonResult.setObjectType(ComparisonResult.ObjectType.VIEW)
            comparisonResult.setErrorLevel(ComparisonResult.ErrorLevel.WARN)
            if(results.VIEWS == null)
                results.VIEWS = [:]
            // Views and sequences are stored as a one-entry map under their name, unlike the
            // direct result used for other categories.
            results.VIEWS."$key" = ["$key": comparisonResult]
        }

        // Compare sequences
        def diffSequences = source.SEQUENCES - target.SEQUENCES
        diffSequences.each{item ->
            def comparisonResult = new ComparisonResult()
            comparisonResult.setErrorType(ComparisonResult.ErrorType.MISSING)
            comparisonResult.setDetails([item + ' is missing'])
            comparisonResult.setObjectName(item)
            comparisonResult.setObjectType(ComparisonResult.ObjectType.SEQUENCE)
            // A missing sequence is only a warning and never fails compareSchemas.
            comparisonResult.setErrorLevel(ComparisonResult.ErrorLevel.WARN)
            if(results.SEQUENCES == null)
                results.SEQUENCES = [:]
            results.SEQUENCES."$item" = ["$item": comparisonResult]
        }

        results
    }

    // The source extract name combines the type's string form, a fixed 4_1 segment and the source
    // patch, ending in _extract.json.
    String determineSourceFilename(DatabaseType databaseType, String sourcePatch)
    {
        "${databaseType}_4_1_patch_${sourcePatch}_extract.json"
    }

    // Shares the extract name's prefix but ends in _diff.json.
    String determineDiffFilename(DatabaseType databaseType, String sourcePatch)
    {
        "${databaseType}_4_1_patch_${sourcePatch}_diff.json"
    }

    // Uses a fixed 5_0 segment and the target patch, ending in _includes.json.
    String determineTargetFilename(DatabaseType databaseType, String targetPatch)
    {
        "${databaseType}_5_0_patch_${targetPatch}_includes.json"
    }
}
