/*
 * Exports a database schema as a JSON file. The command-line entry point connects with the given
 * JDBC options, SchemaMetaData collects the schema for the user, and the resulting map is written
 * out through JsonUtil.
 */
package com.quabelor.database.metadata

import com.quabelor.migration.DatabaseType
import com.quabelor.migration.util.JsonUtil
import groovy.json.JsonBuilder
import groovy.sql.Sql
import net.sourceforge.jtds.jdbc.Driver

class SchemaWriter {

    static void exportSchema(Sql sql, File exportFile, user) {
        SchemaMetaData schemaMetaData = new SchemaMetaData(sql, user)
        exportSchema(schemaMetaData.getSchema(), exportFile)
    }

    static void exportSchema(Map schema, File exportFile) {
        JsonUtil.generateJsonFile(exportFile, new JsonBuilder(schema))
    }

    static void main(String... args) {
        CliBuilder cli = new CliBuilder()
        cli.with {
            u longOpt: "username", args: 1, argName: "username", required: true, "source database username(required)"
            p longOpt: "password", args: 1, argName: "password", required: true, "source database password(required)"
            r longOpt: "url", args: 1, argName: "url", required: true, "source jdbc url(required)"
            v longOpt: "patchVersion41", args: 1, argName: "patchVersion41", required: true, "The patch version of 4.1 to generate"
            h longOpt: "help", "print this usage"
        }

        // CliBuilder returns null when a required option is missing or parsing fails, so main
        // simply stops.
        OptionAccessor options = cli.parse(args)
        if(!options) {
            return
        }

        if (options.h) {
            cli.usage()
            return
        }

        DatabaseType sourceDbType = DatabaseType.getInstance(options.r as String, options.u as String)
        // Calling a static method on the jTDS Driver loads that class, which lets it register with
        // DriverManager before Sql.newInstance connects.
        Driver.getVersion()

        // The database type and patch version form the output path, e.g. a version of 3 gives a
        // name ending in _4_1_patch_3_extract.json under src/main/resources, relative to the
        // working directory.
        Sql.withInstance(options.r, options.u, options.p) { Sql sql -> exportSchema(sql, new File("src/main/resources/${sourceDbType}_4_1_patch_${options.v}_extract.json"), options.u) }
    }

}
