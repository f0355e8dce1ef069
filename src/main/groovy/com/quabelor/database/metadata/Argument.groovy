/*
 * Holds the metadata of one database routine argument and reports how another Argument differs
 * from it. The constructor copies five properties from any object that exposes them. compareWith
 * treats this instance as the expected side and gathers every mismatch into one ComparisonResult
 * of type DIFFERENT.
 */
package com.quabelor.database.metadata

import com.quabelor.database.metadata.ComparisonResult.ErrorLevel
import com.quabelor.database.metadata.ComparisonResult.ErrorType
import com.quabelor.database.metadata.ComparisonResult.ObjectType
import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

/**
 * Equality and hash code are built from the five properties, so two arguments with identical
 * metadata are equal.
 */
@EqualsAndHashCode
@ToString(ignoreNulls=true, includeNames=true)
class Argument implements Comparison{

    def argumentName
    def position
    def dataType
    def direction
    def dataLength

    /**
     * The source only needs readable properties with these names, such as a query row or a map.
     */
    Argument(def argument) {
        this.argumentName = argument.argumentName
        this.position = argument.position
        this.dataType = argument.dataType
        this.direction = argument.direction
        this.dataLength = argument.dataLength
    }
    
    /**
     * Returns null when other is null, is not an Argument, or matches on all five fields.
     */
    def compareWith(def other) {	
        ComparisonResult comparisonResult = null
        ErrorLevel errorLevel = ErrorLevel.INFO
        List details = []
        if(other != null && other instanceof Argument) {
            if(this.argumentName != other.getArgumentName()) {
                details.add('Argument Name should be ' + this.argumentName)
                // Each check keeps whichever of the current level and its own level comes later in
                // ErrorLevel's order, so one result carries the highest level among its
                // mismatches.
                errorLevel = errorLevel > ErrorLevel.INFO ? errorLevel : ErrorLevel.INFO
               } 
            if(this.position != other.getPosition()) {
                details.add('Position should be ' + this.position)
                errorLevel = errorLevel > ErrorLevel.INFO ? errorLevel : ErrorLevel.INFO
               } 
            if(this.dataType != other.getDataType()) {
                details.add('Data Type should be ' + this.dataType)
                // Type, direction and length mismatches rank as WARN, while name and position
                // mismatches rank as INFO.
                errorLevel = errorLevel > ErrorLevel.WARN ? errorLevel : ErrorLevel.WARN
               } 
            if(this.direction != other.getDirection()) {
                details.add('Direction should be ' + this.direction)
                errorLevel = errorLevel > ErrorLevel.WARN ? errorLevel : ErrorLevel.WARN
               } 
            if(this.dataLength != other.getDataLength()) {
                details.add('Data Length should be ' + this.dataLength)
                errorLevel = errorLevel > ErrorLevel.WARN ? errorLevel : ErrorLevel.WARN
               } 
        }
        if(details.size() > 0) {
            comparisonResult = new ComparisonResult()
            comparisonResult.setErrorType(ErrorType.DIFFERENT)
            comparisonResult.setDetails(details)
            // The result is named after this expected argument, not after other.
            comparisonResult.setObjectName(this.argumentName)
            comparisonResult.setObjectType(ObjectType.ARGUMENT)
            comparisonResult.setErrorLevel(errorLevel)
        }
        return comparisonResult
    }
    
}
