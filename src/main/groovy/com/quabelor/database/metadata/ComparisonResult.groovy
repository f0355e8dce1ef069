/*
 * One difference found by a compareWith: what kind of object it concerns, its name, whether it is
 * missing or different, how serious it is and the messages that describe it.
 */
package com.quabelor.database.metadata

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

@EqualsAndHashCode
@ToString(ignoreNulls = true, includeNames = true)
class ComparisonResult {

    enum ErrorType { MISSING, DIFFERENT }

    /**
     * Ordered from least to most serious, since callers keep the greater level with >.
     */
    enum ErrorLevel { INFO, WARN, FATAL }

    enum ObjectType { TABLE, COLUMN, CONSTRAINT, INDEX, VIEW, SEQUENCE, ARGUMENT, TYPE, TRIGGER, FUNCTION, PROCEDURE }

    ErrorType errorType
    ErrorLevel errorLevel
    ObjectType objectType
    def objectName
    List details
}
