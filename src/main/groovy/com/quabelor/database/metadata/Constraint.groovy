/*
 * Holds a table constraint: its name, type, status, referenced table, check condition and its
 * columns in order. compareWith treats this instance as the expected definition; a different type,
 * column list or referenced table is FATAL, a different status or condition is WARN. A null or
 * non-Constraint argument gives null, so the caller decides whether it is missing.
 */
package com.quabelor.database.metadata

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

@EqualsAndHashCode
@ToString(ignoreNulls = true, includeNames = true)
class Constraint implements Comparison {

    enum ConstraintType { PRIMARY_KEY, FOREIGN_KEY, CHECK, UNIQUE }

    def constraintName
    ConstraintType constraintType
    def status
    def referenceTable
    def condition
    List columns = []

    /**
     * Copies the constraint-wide values of a query row or a map; the caller appends the columns.
     */
    Constraint(def constraint) {
        constraintName = constraint.constraintName
        status = constraint.status
        referenceTable = constraint.referenceTable
        condition = constraint.condition
    }

    def compareWith(def other) {
        ComparisonResult.ErrorLevel errorLevel = ComparisonResult.ErrorLevel.INFO
        ComparisonResult result = null
        List details = []

        if (other != null && other instanceof Constraint) {
            if (this.constraintType != other.getConstraintType()) {
                details.add("Constraint Type should be " + this.constraintType)
                errorLevel = ComparisonResult.ErrorLevel.FATAL
            }
            if (this.columns != other.getColumns()) {
                details.add("Columns should be " + this.columns)
                errorLevel = ComparisonResult.ErrorLevel.FATAL
            }
            if (this.referenceTable != other.getReferenceTable()) {
                details.add("Reference Table should be " + this.referenceTable)
                errorLevel = ComparisonResult.ErrorLevel.FATAL
            }
            if (this.status != other.getStatus()) {
                details.add("Status should be " + this.status)
                errorLevel = errorLevel > ComparisonResult.ErrorLevel.WARN ? errorLevel : ComparisonResult.ErrorLevel.WARN
            }
            if (this.condition != other.getCondition()) {
                details.add("Condition should be " + this.condition)
                errorLevel = errorLevel > ComparisonResult.ErrorLevel.WARN ? errorLevel : ComparisonResult.ErrorLevel.WARN
            }
        }
        if (details.size() > 0) {
            result = new ComparisonResult()
            result.setErrorType(ComparisonResult.ErrorType.DIFFERENT)
            result.setDetails(details)
            result.setObjectName(this.constraintName)
            result.setObjectType(ComparisonResult.ObjectType.CONSTRAINT)
            result.setErrorLevel(errorLevel)
        }
        return result
    }
}
