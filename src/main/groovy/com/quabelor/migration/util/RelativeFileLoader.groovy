/*
 * Opens a classpath resource, resolved through this class's loader, as a character reader.
 */
package com.quabelor.migration.util

class RelativeFileLoader {

    static InputStreamReader loadResource(String path) {
        ClassLoader classLoader = RelativeFileLoader.class.classLoader

        InputStream stream = classLoader.getResourceAsStream(path)
        // Groovy truth treats a null stream as missing.
        if (!stream) throw new IllegalStateException("Unable to load resource from path: $path")

        return new InputStreamReader(stream)
    }
}
