/*
 * Finds the manifest by resolving this class's own resource URL and returns four Implementation
 * attributes as a map; attributes missing from the manifest come back as null.
 */
package com.quabelor.migration.util

import java.util.jar.Attributes
import java.util.jar.Manifest

class ManifestVersionInfo {

    /**
    * reads the MANIFEST.MF file from the jar containing this class
    * and returns its version info; outside a jar only a dev label is returned
    */
    static Map readVersionInfo() {
        Class clazz = ManifestVersionInfo.class
        String className = "${clazz.simpleName}.class"
        String classPath = clazz.getResource(className).toString()
        // A class loaded from a jar resolves to a jar: URL; a file: URL means an unpackaged build.
        if (!classPath.startsWith("jar")) {
            return [ 'Implementation-Label' : "dev-${new Date().format('yyyyMMdd_HHmmss')}" ]
        }
        
        // Keeps the URL up to the '!', so
        // jar:file:/a.jar!/com/quabelor/migration/util/ManifestVersionInfo.class becomes
        // jar:file:/a.jar!/META-INF/MANIFEST.MF.
        String manifestPath = classPath.substring(0, classPath.lastIndexOf('!') + 1) + "/META-INF/MANIFEST.MF"
        Manifest manifest = new URL(manifestPath).withInputStream { new Manifest(it) }
        Attributes attributes = manifest.mainAttributes
        Map info = [:]
        ['Implementation-Title', 'Implementation-Version', 'Implementation-Vendor', 'Implementation-Label'].each{ String key ->
            info[key] = attributes.getValue(key)
        }
        return info
    }

}
