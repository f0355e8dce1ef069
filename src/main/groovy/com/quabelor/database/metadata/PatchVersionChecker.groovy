/*
 * Command-line tool that reports the highest patch number of one database. It parses url and
 * credentials, picks a database type from the url and username, and loads the jTDS driver class.
 * It then runs that type's patch-version query over a new connection and prints the result.
 */
package com.quabelor.database.metadata

import com.quabelor.migration.DatabaseType

import groovy.sql.Sql

import net.sourceforge.jtds.jdbc.Driver

class PatchVersionChecker {

    static void main(String... args) {

        CliBuilder cli = new CliBuilder()
        cli.with {
            u longOpt: 'username', args: 1, argName: 'username', required: true, 'source database username(required)'
            p longOpt: 'password', args: 1, argName: 'password', required: true, 'source database password(required)'
            r longOpt: 'url', args: 1, argName: 'url', required: true, 'source jdbc url(required)'
            h longOpt: 'help', 'print this usage'
        }

        OptionAccessor options = cli.parse(args)

        // parse yields null when a required option is missing or input is malformed.
        if (!options) return

        if (options.h) {
            cli.usage()
            return
        }

        println("Checking database " + options.u + " at " + options.r)
        DatabaseType databaseType = DatabaseType.getInstance(options.r as String, options.u as String)

        // touches the jTDS driver class so it gets loaded
        Driver.getVersion()

        Sql source = Sql.newInstance(options.r, options.u, options.p)
        try {
            // Only the first returned row is read; its ID column is coerced to long.
            long sourceVersion = source.firstRow(databaseType.getDatabasePatchVersion()).ID as long

            println("Highest patch number: " + sourceVersion)
        } finally {
            source.close()
        }
    }
}
