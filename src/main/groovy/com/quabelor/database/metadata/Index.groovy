/*
 * Holds a table index: its name, uniqueness, direction and its columns in order. compareWith treats
 * this instance as the expected definition; a different uniqueness or column list is WARN, a
 * different direction INFO. A null or non-Index argument gives null, so the caller decides whether
 * it is missing.
 */
package com.quabelor.database.metadata

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

@EqualsAndHashCode
@ToString(ignoreNulls = true, includeNames = true)
class Index implements Comparison {

    enum IndexType { NONUNIQUE, UNIQUE }

    def indexName
    IndexType indexType
    def direction
    List columns = []

    /**
     * Copies the index-wide values of a query row or a map; the caller appends the columns.
     */
    Index(def index) {
        indexName = index.indexName
        direction = index.direction
    }

    def compareWith(def other) {
        ComparisonResult.ErrorLevel errorLevel = ComparisonResult.ErrorLevel.INFO
        ComparisonResult result = null
        List details = []

        if (other != null && other instanceof Index) {
            if (this.indexType != other.getIndexType()) {
                details.add("Index Type should be " + this.indexType)
                errorLevel = ComparisonResult.ErrorLevel.WARN
            }
            if (this.columns != other.getColumns()) {
                details.add("Columns should be " + this.columns)
                errorLevel = ComparisonResult.ErrorLevel.WARN
            }
            if (this.direction != other.getDirection()) {
                details.add("Direction should be " + this.direction)
            }
        }
        if (details.size() > 0) {
            result = new ComparisonResult()
            result.setErrorType(ComparisonResult.ErrorType.DIFFERENT)
            result.setDetails(details)
            result.setObjectName(this.indexName)
            result.setObjectType(ComparisonResult.ObjectType.INDEX)
            result.setErrorLevel(errorLevel)
        }
        return result
    }
}
