/*
 * Reads JSON from a file or reader into a map with JsonSlurper, and writes a JsonBuilder's
 * pretty-printed output to a file, replacing any existing one.
 */
package com.quabelor.migration.util

import groovy.json.JsonBuilder
import groovy.json.JsonSlurper

class JsonUtil {

    public static Map slurpFile(File jsonFile) {
        // A null File fails here with a clear message rather than inside FileReader.
        if (jsonFile) {
            return slurpFile(new FileReader(jsonFile))
        } else {
            throw new NullPointerException('Failed to pass a valid jsonFile to be parsed.')
        }
    }

    public static Map slurpFile(Reader jsonFileReader) {
        return new JsonSlurper().parse(jsonFileReader)
    }

    public static void generateJsonFile(File exportFile, JsonBuilder builder) {
        
        if ( exportFile.exists() ) {
            exportFile.delete()
        }
        
        // Writes only if the delete succeeded; otherwise the old file is left unchanged.
        if ( ! exportFile.exists() ) {
            exportFile.write(builder.toPrettyString())
        }
    }

}
