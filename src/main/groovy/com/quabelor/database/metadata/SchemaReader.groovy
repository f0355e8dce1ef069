/*
 * Turns a JSON schema description into a map of typed metadata objects and picks the columns that
 * order a table's rows. deserialize wraps each table in a Table and each type, trigger, function
 * and procedure in a UserObject, keyed by name, and copies views and sequences unchanged.
 * findOrderColumns reads the TABLES map that deserialize builds.
 */
package com.quabelor.database.metadata

import com.quabelor.migration.util.JsonUtil

class SchemaReader {

    static Map deserialize(File file) {
        return deserialize(new FileReader(file))
    }

    static Map deserialize(Reader reader) {
        Map result = JsonUtil.slurpFile(reader)
        Map targetMeta = [:]

        //Table schema metadata
        Map tables = [:]
        result.TABLES.each { key, value ->
            Table table = new Table(value)
            // The key is the table's own name, not the JSON key, so two entries with the same name
            // keep only the last.
            tables[table.getTableName()] = table
        }
        targetMeta.TABLES = tables

        //Views schema metadata
        targetMeta.VIEWS = result.VIEWS

        //Sequences schema metadata
        targetMeta.SEQUENCES = result.SEQUENCES

        //User objects schema metadata
        ["TYPES","TRIGGERS","FUNCTIONS","PROCEDURES"].each { item ->
            Map userObjects = [:]
            result."${item}".each { key, value ->
                UserObject obj = new UserObject(value)
                // The objectType string is coerced to the UserObjectType constant of that name.
                obj.setObjectType(value.objectType as UserObject.UserObjectType)
                userObjects[obj.getObjectName()] = obj
            }
            // A category missing from the JSON still gets an empty map, since each on null runs no
            // iterations.
            targetMeta."${item}" = userObjects
        }

        return targetMeta
    }

    static List findOrderColumns(Map schema, String tableName) {
    		Table table = schema.TABLES.find { String name, Table candidate -> name == tableName }?.value
    		if (!table) {
    			throw new IllegalStateException("Could not find $tableName in the schema")
    		}
		// Only the first primary key constraint found is used.
		Constraint pkConstraint = table.constraints.find { String constraintName, Constraint constraint -> constraint.constraintType.equals(Constraint.ConstraintType.PRIMARY_KEY) }?.value
    		// Without a primary key, the fallback order is the key order of the table's columns
    		// map.
    		if (!pkConstraint) {
    			// No primary key: fall back to all table columns
    			return table.columns.keySet().asList()
    		}
    		return pkConstraint.columns
    }
}
