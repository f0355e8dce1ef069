/*
 * Builds an included-tables JSON file by reading the live database schema and dropping every table
 * named in an excludes file. SchemaWriter then writes out what remains. For DB2, the schema's
 * triggers are copied over unfiltered. The main entry point reads command-line options, opens a
 * connection and works out the database type. It then builds the excludes resource name and the
 * output path from the version options, and calls generateIncludedTablesFile once.
 */
package com.quabelor.migration

import com.quabelor.database.metadata.SchemaMetaData
import com.quabelor.database.metadata.SchemaReader
import com.quabelor.database.metadata.SchemaWriter
import com.quabelor.migration.util.RelativeFileLoader

import groovy.sql.Sql

import net.sourceforge.jtds.jdbc.Driver

/**
 * The Class TableExtractor.
 */
class TableExtractor {
	
	/** The sql. */
	Sql sql
	
	/** The user. */
	String user
	
	/** The excluded file reader. */
	Reader excludedFileReader
	
	/** The included file. */
	File includedFile
	
	/** The type. */
	DatabaseType type
	
	protected TableExtractor() {
	}
	
	/**
	 * Instantiates a new table extractor.
	 *
	 * @param sql the sql
	 * @param type the type
	 * @param user the user
	 * @param excludedFile the excluded file
	 * @param includedFile the included file
	 */
	TableExtractor(Sql sql, DatabaseType type, String user, File excludedFile, File includedFile) {
		// Wraps the excludes file in a reader and delegates to the reader constructor; FileReader
		// throws FileNotFoundException if the file is absent.
		this(sql, type, user, new FileReader(excludedFile), includedFile)
	}
	
	/**
	 * Instantiates a new table extractor.
	 *
	 * @param sql the sql
	 * @param type the type
	 * @param user the user
	 * @param excludedFileReader the excluded file reader
	 * @param includedFile the included file
	 */
	TableExtractor(Sql sql, DatabaseType type, String user, Reader excludedFileReader, File includedFile) {
		this.sql = sql
		this.type = type
		this.user = user
		this.excludedFileReader = excludedFileReader
		this.includedFile = includedFile
	}
	
	/**
	 * Generate included tables file.
	 *
	 * @return the result of the schema export
	 */
	def generateIncludedTablesFile() {
		// The excludes file is read in the same layout as a schema map, and only the key set of
		// its TABLES entry is consulted.
		Map excludedTables = SchemaReader.deserialize(excludedFileReader)
		Map schema = new SchemaMetaData(sql, user).getSchema()
		Map filteredSchema = [:]
		// Surviving tables are re-keyed by tableName; e.g. with USERS excluded, the schema's USERS
		// table is skipped and all others are copied.
		schema.TABLES.each { key, table -> if(!excludedTables.TABLES.keySet().contains(table.tableName)) filteredSchema["${table.tableName}"] = table }
		Map filteredTables = [:]
		filteredTables.TABLES = filteredSchema
		//DB2 also needs the triggers
		if (type.toString().equals(DatabaseType.DB2)) {
			filteredTables.TRIGGERS = schema.TRIGGERS
		}
		return SchemaWriter.exportSchema(filteredTables, includedFile)
	}
	
	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	static void main(String... args) {
		DatabaseMigrator.configureLog4J()
		
		CliBuilder cli = new CliBuilder()
		cli.with {
			u(longOpt:"username", args:1, argName:"username",required:true, "source database username(required)")
			p(longOpt:"password", args:1, argName:"password",required:true, "source database password(required)")
			r(longOpt:"url", args:1, argName:"url",required:true, "source jdbc url(required)")
			v(longOpt:"patchVersion50", args:1, argName:"patchVersion50",required:true, "The patch version of 50 to generate for")
			e(longOpt:"excludesVersion50", args:1, argName:"excludesVersion50",required:true, "The version of 50 excludes file to use")
			h(longOpt:"help", "print this usage")
		}
		
		def options = cli.parse(args)
		// CliBuilder.parse returns null when parsing fails, for instance when a required option is
		// missing.
		if (!options) {
			return
		}
		if (options.h) {
			cli.usage()
			return
		}
		
		// References the jTDS driver class so it is loaded before the connection is opened.
		Driver.getVersion()
		Sql sql = Sql.newInstance(options.r, options.u, options.p)
		DatabaseType type = DatabaseType.getInstance(options.r, options.u)
		
		// If the type prints as db2 and -v is 3, output goes to
		// src/main/resources/db2_5_0_patch_3_includes.json, resolved against the working
		// directory.
		TableExtractor extractor = new TableExtractor(sql, type, options.u, RelativeFileLoader.loadResource("5_0_patch_${options.e}_excludes.json"), new File("src/main/resources/${type}_5_0_patch_${options.v}_includes.json"))
		try {
			extractor.generateIncludedTablesFile()
		} finally {
			sql.close()
		}
	}
}
