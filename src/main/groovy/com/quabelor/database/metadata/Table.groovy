/*
 * Models one database table as maps of columns, constraints and indexes keyed by name, and
 * compares an expected table against another to list their differences. The copy constructor
 * rebuilds a table from any object with the same property shape, turning each entry into a Column,
 * Constraint or Index. compareWith treats this instance as the expected side and checks the three
 * maps in turn, skipping any map equal to the other table's. It gathers ComparisonResult lists
 * under COLUMNS, CONSTRAINTS and INDEXES, or under TABLE when the other table is null.
 */
package com.quabelor.database.metadata

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

/**
 * Equality and hash code cover all four properties, so two tables match only when their names and
 * all three maps are equal.
 */
@EqualsAndHashCode
@ToString(ignoreNulls = true, includeNames = true)
class Table implements Comparison {
    String tableName
    Map<String, Column> columns = [:]
    Map<String, Constraint> constraints = [:]
    Map<String, Index> indexes = [:]

    Table(String tableName) {
        this.tableName = tableName
    }

    Table(table) {
        this.tableName = table.tableName
        // Columns keep the source map's keys, while constraints and indexes below are re-keyed by
        // their own names.
        table.columns.each { key, value -> this.columns."$key" = new Column(value) }
        table.constraints.each { key, value ->
            Constraint constraint = new Constraint(value)
            // The `as` coercion turns the source value, such as a string naming a constant, into
            // the enum type.
            constraint.setConstraintType(value.constraintType as Constraint.ConstraintType)
            // Appends each source column entry in source order.
            value.columns.each { item -> constraint.getColumns() << item }
            this.constraints[constraint.getConstraintName()] = constraint
        }
        table.indexes.each { key, value ->
            Index index = new Index(value)
            index.setIndexType(value.indexType as Index.IndexType)
            value.columns.each { item -> index.getColumns() << item }
            this.indexes[index.getIndexName()] = index
        }
    }


    @Override
    def compareWith(def other) {
        Map results = [:]
        List columnList = []
        List constraintList = []
        List indexList = []
        // Records a null other table, the only case that yields a TABLE result.
        boolean missing = other == null

        // An other object that is not a Table reaches neither branch, so the method returns null.
        if (other != null && other instanceof Table) {
            if (!this.columns.equals(other.getColumns())) {  // VALIDATE COLUMNS
                this.columns.each { key, value ->
                    def result = value.compareWith(other.getColumns()."$key")
                    if (result != null)
                        columnList << result
                    else {
                        // Reached when the column's own comparison gave null; the column counts as
                        // present if any column of the other table equals it, whatever its key.
                        if (!other.getColumns().containsValue(value)) {
                            ComparisonResult comparisonResult = new ComparisonResult()
                            comparisonResult.setErrorType(ComparisonResult.ErrorType.MISSING)
                            comparisonResult.setDetails(["${value.toString()} is missing" as String])
                            comparisonResult.setObjectName(value.getColumnName())
                            comparisonResult.setObjectType(ComparisonResult.ObjectType.COLUMN)
                            comparisonResult.setErrorLevel(ComparisonResult.ErrorLevel.FATAL)
                            columnList << comparisonResult
                        }
                    }
                }
                // keys present in only one of the two tables
                def columnNames = this.columns.keySet()
                // Symmetric difference of the key sets: with keys {A,B} here and {B,C}
                // there, union {A,B,C} minus intersection {B} leaves {A,C}.
                def diff = (columnNames + other.getColumns().keySet()) - columnNames.intersect(other.getColumns().keySet())
                // Runs once, after the per-column loop, so each extra column is reported once.
                diff.each { item ->
                    if (this.columns.containsKey(item)) return
                    ComparisonResult comparison = new ComparisonResult()
                    comparison.setErrorType(ComparisonResult.ErrorType.DIFFERENT)
                    comparison.setDetails(["$item is not a supported column for this table" as String])
                    comparison.setObjectName(item.toString())
                    comparison.setObjectType(ComparisonResult.ObjectType.COLUMN)
                    comparison.setErrorLevel(ComparisonResult.ErrorLevel.FATAL)
                    columnList << comparison
                }
                if (columnList.size() > 0) results.COLUMNS = columnList
            }
            if (!this.constraints.equals(other.getConstraints())) {  // VALIDATE CONSTRAINTS
                this.constraints.each { key, value ->
                    def result = value.compareWith(other.getConstraints()."$key")
                    if (result != null)
                        constraintList << result
                    else {
                        // Constraints and indexes get no extra-key check, so entries found only in
                        // the other table are not reported.
                        if (other.getConstraints().containsValue(value)) return
                        ComparisonResult comparisonResult = new ComparisonResult()
                        comparisonResult.setErrorType(ComparisonResult.ErrorType.MISSING)
                        comparisonResult.setDetails(["${value.toString()} is missing" as String])
                        comparisonResult.setObjectName(value.getConstraintName())
                        comparisonResult.setObjectType(ComparisonResult.ObjectType.CONSTRAINT)
                        comparisonResult.setErrorLevel(ComparisonResult.ErrorLevel.FATAL)
                        constraintList << comparisonResult
                    }
                }
                if (constraintList.size() > 0) results.CONSTRAINTS = constraintList
            }
            if (!this.indexes.equals(other.getIndexes())) { // VALIDATE INDEXES
                this.indexes.each { key, value ->
                    def result = value.compareWith(other.getIndexes()."$key")
                    if (result != null)
                        indexList << result
                    else {
                        if (other.getIndexes().containsValue(value)) return
                        ComparisonResult comparisonResult = new ComparisonResult()
                        comparisonResult.setErrorType(ComparisonResult.ErrorType.MISSING)
                        comparisonResult.setDetails(["${value.toString()} is missing" as String])
                        comparisonResult.setObjectName(value.getIndexName())
                        comparisonResult.setObjectType(ComparisonResult.ObjectType.INDEX)
                        // Unlike missing columns and constraints, a missing index is only INFO
                        // level.
                        comparisonResult.setErrorLevel(ComparisonResult.ErrorLevel.INFO)
                        indexList << comparisonResult
                    }
                }
                if (indexList.size() > 0) results.INDEXES = indexList
            }
        } else if (missing) {
            ComparisonResult comparisonResult = new ComparisonResult()
            comparisonResult.setErrorType(ComparisonResult.ErrorType.MISSING)
            comparisonResult.setDetails(["Table " + this.tableName + " is missing"])
            comparisonResult.setObjectName(this.tableName)
            comparisonResult.setObjectType(ComparisonResult.ObjectType.TABLE)
            comparisonResult.setErrorLevel(ComparisonResult.ErrorLevel.FATAL)
            results.TABLE = [comparisonResult]
        }
        // Null signals that no difference was found.
        return (results.size() > 0) ? results : null
    }
}
