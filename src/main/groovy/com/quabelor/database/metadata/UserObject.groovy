/*
 * Holds a type, trigger, function or procedure: its name, kind, source text when the dialect gives
 * one, and its Arguments by name. compareWith treats this instance as the expected definition: a
 * null other is a FATAL MISSING object; otherwise each argument is compared with Argument.compareWith
 * and an argument the other lacks is a WARN MISSING argument. It returns the list of results, or
 * null when nothing differs.
 */
package com.quabelor.database.metadata

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

@EqualsAndHashCode
@ToString(ignoreNulls = true, includeNames = true)
class UserObject implements Comparison {

    enum UserObjectType { TYPE, TRIGGER, FUNCTION, PROCEDURE }

    String objectName
    UserObjectType objectType
    def sql
    Map<String, Argument> arguments = [:]

    UserObject(String objectName) {
        this.objectName = objectName
    }

    /**
     * Rebuilds an object from a deserialized map; the caller sets the objectType.
     */
    UserObject(Map userObject) {
        this.objectName = userObject.objectName
        this.sql = userObject.sql
        userObject.arguments.each { key, value -> this.arguments[key] = new Argument(value) }
    }

    def compareWith(def other) {
        List results = []
        if (other == null) {
            ComparisonResult comparisonResult = new ComparisonResult()
            comparisonResult.setErrorType(ComparisonResult.ErrorType.MISSING)
            comparisonResult.setDetails(["${objectType} ${objectName} is missing" as String])
            comparisonResult.setObjectName(objectName)
            comparisonResult.setObjectType(objectType as ComparisonResult.ObjectType)
            comparisonResult.setErrorLevel(ComparisonResult.ErrorLevel.FATAL)
            results << comparisonResult
        } else if (other instanceof UserObject) {
            arguments.each { key, value ->
                def result = value.compareWith(other.getArguments()[key])
                if (result != null) {
                    results << result
                } else if (!other.getArguments().containsValue(value)) {
                    ComparisonResult comparisonResult = new ComparisonResult()
                    comparisonResult.setErrorType(ComparisonResult.ErrorType.MISSING)
                    comparisonResult.setDetails(["${value.toString()} is missing" as String])
                    comparisonResult.setObjectName(value.getArgumentName())
                    comparisonResult.setObjectType(ComparisonResult.ObjectType.ARGUMENT)
                    comparisonResult.setErrorLevel(ComparisonResult.ErrorLevel.WARN)
                    results << comparisonResult
                }
            }
        }
        return results ? results : null
    }
}
