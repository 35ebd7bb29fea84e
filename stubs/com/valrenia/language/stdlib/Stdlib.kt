/*
 * Stand-in for the standard library's source module, which is not available here: it lists the source files found
 * on the classpath under the folder FOLDER.
 */
package com.valrenia.language.stdlib

import java.io.File
import java.net.JarURLConnection
import java.net.URL

object Stdlib {
    const val FOLDER = "npl-stdlib"

    /**
     * The source files under [FOLDER] in every classpath entry, each entry's files sorted by path.
     */
    fun load(): List<URL> =
        Stdlib::class.java.classLoader.getResources(FOLDER).toList().flatMap { root ->
            when (val connection = root.openConnection()) {
                is JarURLConnection ->
                    connection.jarFile.entries().toList()
                        .filter { !it.isDirectory && it.name.startsWith("$FOLDER/") }
                        .map { URL("jar:${connection.jarFileURL}!/${it.name}") }
                        .sortedBy { it.path }
                else ->
                    File(root.toURI()).walkTopDown().filter { it.isFile }.sortedBy { it.path }.map { it.toURI().toURL() }.toList()
            }
        }
}
