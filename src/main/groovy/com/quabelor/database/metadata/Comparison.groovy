/*
 * Contract for objects that check another object and report differences.
 */
package com.quabelor.database.metadata

interface Comparison {
	def compareWith(def other)
}
