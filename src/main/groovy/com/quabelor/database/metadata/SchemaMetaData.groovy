/*
 * Reads a database schema's catalog into nested maps, using the dialect-specific queries that
 * DatabaseType picks for the connection and user. getSchema calls each reader in turn and keys the
 * results TABLES, VIEWS, SEQUENCES, TYPES, TRIGGERS, FUNCTIONS and PROCEDURES. Tables and user
 * objects are built by folding many catalog rows into one model object per name, so rows are
 * expected grouped by that name.
 */
package com.quabelor.database.metadata

import com.quabelor.migration.DatabaseType
import groovy.sql.Sql

class SchemaMetaData {
	Sql sql
	DatabaseType databaseType

	SchemaMetaData(Sql sql, String user) {
		this.sql = sql
		this.databaseType = DatabaseType.getInstance(sql, user)
	}

	Map getSchema() {
		Map sourceMeta = [:]
		sourceMeta.TABLES = getTables(databaseType.getListTablesQuery())
		sourceMeta.VIEWS = getViews(databaseType.getUserViewsQuery())
		sourceMeta.SEQUENCES = getSequences(databaseType.getUserSequencesQuery())
		sourceMeta.TYPES = getTypes()
		sourceMeta.TRIGGERS = getTriggers()
		sourceMeta.FUNCTIONS = getFunctions()
		sourceMeta.PROCEDURES = getProcedures()
		
		return sourceMeta
	}
	
	Map getProcedures() {
		return getUserObjects(databaseType.getUserObjectArgumentsQuery(), UserObject.UserObjectType.PROCEDURE)
	}
	
	Map getTriggers() {
		return getUserObjects(databaseType.getUserObjectsQuery(), UserObject.UserObjectType.TRIGGER)
	}
	
	Map getFunctions() {
		return getUserObjects(databaseType.getUserObjectArgumentsQuery(), UserObject.UserObjectType.FUNCTION)
	}
	
	Map getTypes() {		
		return getUserObjects(databaseType.getUserObjectsQuery(), UserObject.UserObjectType.TYPE)
	}
	
	/**
	 * Returns object name mapped to UserObject, binding the type as object_type; a null or empty
	 * query gives an empty map.
	 */
	Map getUserObjects(def query, def objectType) {
		Map map = [:]
		
		if (query) {
			UserObject obj = null
			// rows arrive ordered by object name; a new name closes the previous object
			sql.rows([object_type: objectType.toString()], query).each(){
				// Names compare case-insensitively, so rows for FOO and foo build a single object.
				if (obj == null || !obj.getObjectName().equalsIgnoreCase(it.OBJECTNAME)) {
					if (obj != null) {
						map[obj.getObjectName()] = obj
					}
					obj = new UserObject(it.OBJECTNAME)
					obj.setObjectType(objectType)
					if (it.containsKey("SQL")) {
						obj.setSql(it.get("SQL"))
					}
				}
				// Each procedure or function row adds one argument; a repeated argument name
				// replaces the earlier one.
				if (objectType == UserObject.UserObjectType.PROCEDURE || objectType == UserObject.UserObjectType.FUNCTION) {
					obj.arguments[it.ARGUMENTNAME] = new Argument(it)
				}

			}
			// The last object has no following name change to store it, so it is stored here.
			if (obj != null) {
				map[obj.getObjectName()] = obj
			}
		}

		return map
	}

	Map getTables(def query) {
		Map tables = [:]
		
		Table table = null
		
		this.sql.rows(query).each {
			// Computed before table is reassigned, so constraints and indexes load once whenever
			// the table name changes between consecutive rows.
			boolean hasChanged = table == null || !table.getTableName().equalsIgnoreCase(it.TABLENAME)
			// Groovy's Map.get with a default stores the new Table when absent, so later rows
			// reuse it.
			table = tables.get(it.TABLENAME, new Table(it.TABLENAME))
			if (hasChanged) {
				// One constraints query serves P, C and U by type code; foreign keys use their own
				// query with R.
				getConstraints(databaseType.getUserTableConstraintsQuery(), Constraint.ConstraintType.PRIMARY_KEY, "P", table)
				getConstraints(databaseType.getUserTableForeignKeysQuery(), Constraint.ConstraintType.FOREIGN_KEY, "R", table)
				getConstraints(databaseType.getUserTableConstraintsQuery(), Constraint.ConstraintType.CHECK, "C", table)
				getConstraints(databaseType.getUserTableConstraintsQuery(), Constraint.ConstraintType.UNIQUE, "U", table)
				getIndexes(databaseType.getUserTableIndexesQuery(), Index.IndexType.NONUNIQUE, table)
			}
			table.columns[it.COLUMNNAME] = new Column(it)
		}

		return tables
	}

	Map getViews(def query) {		
		Map views = [:]

		if (query) {
			sql.rows(query).each {
				views[it.VIEW_NAME] = it.TEXT
			}
		}

		return views

	}

	List getSequences(def query) {
		// Only null skips the query here, unlike the truthiness checks elsewhere.
		if (query == null) return []

		List sequences = new ArrayList()
		sql.rows(query).each {
			sequences << it.SEQUENCE_NAME
		}

		return sequences
	}

	void getConstraints(def query, def constraintType, def type, Table table) {
		if (query) {
			sql.rows(query, [table_name: table.getTableName(), constraint_type: type]).each {

				// A multi-column constraint spans several rows; each row appends its column, in
				// row order, to the same Constraint.
				Constraint constraint = table.constraints.get(it.CONSTRAINTNAME, new Constraint(it))
				constraint.setConstraintType(constraintType)
				constraint.getColumns() << it.COLUMNNAME
				table.constraints[it.CONSTRAINTNAME] = constraint
			}
		}
	}

	void getIndexes(def query, def indexType, Table table) {
		if (query)
			sql.rows(query, [index_type: indexType.toString(), table_name: table.getTableName()]).each {
				Index index = table.indexes.get(it.INDEXNAME, new Index(it))
				index.setIndexType(indexType)
				index.getColumns() << it.COLUMNNAME
				table.indexes[it.INDEXNAME] = index
			}
	}
}
