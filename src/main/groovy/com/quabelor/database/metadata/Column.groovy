/*
 * Holds a column's name, nullability, data type and length, and checks another Column against it
 * as the expected definition. Each differing attribute adds a message naming the expected value:
 * nullability or length sets the level to WARN, data type to FATAL. A DIFFERENT result is built
 * only if something differs; otherwise null comes back.
 */
package com.quabelor.database.metadata

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

@EqualsAndHashCode
@ToString(ignoreNulls = true, includeNames = true)
class Column implements Comparison {
	
	def columnName
	def nullable
	def dataType
	def dataLength
	
	Column(def column) {
		columnName = column.columnName
		nullable = column.nullable
		dataType = column.dataType
		dataLength = column.dataLength	
	}
	
	def compareWith(def other) {
		
		ComparisonResult.ErrorLevel errorLevel = ComparisonResult.ErrorLevel.INFO
		ComparisonResult result = null
		
		List details = []
		
		// A null or non-Column argument skips all checks and returns null, the same as an exact
		// match.
		if ((other != null) && (other  instanceof Column)) {
		if (this.nullable != other.getNullable()) {
			details.add("Nullable attribute should be " + this.nullable)
			// Takes the greater of the current level and WARN, so an earlier FATAL is kept.
			errorLevel = errorLevel > ComparisonResult.ErrorLevel.WARN ? errorLevel : 
				ComparisonResult.ErrorLevel.WARN
		}
		
		if (this.dataType != other.getDataType()) {
			details.add("Data Type should be " + this.dataType)
			errorLevel = errorLevel > ComparisonResult.ErrorLevel.FATAL ? errorLevel : 
				ComparisonResult.ErrorLevel.FATAL
		}
		
		if (this.dataLength != other.getDataLength()) {
			details.add("Data Length should be " + this.dataLength)
			errorLevel = errorLevel > ComparisonResult.ErrorLevel.WARN ? errorLevel :
				ComparisonResult.ErrorLevel.WARN
		}
		
		// If there are details in the list, that means there's at least 1 problem
		if (details.size() > 0) {
			result = new ComparisonResult()
			result.setErrorType(ComparisonResult.ErrorType.DIFFERENT)
			result.setDetails(details)
			result.setObjectName(this.columnName)
			result.setObjectType(ComparisonResult.ObjectType.COLUMN)
			result.setErrorLevel(errorLevel)
		}
		
		}
		return result
	}
}
