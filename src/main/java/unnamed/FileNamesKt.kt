/*
 * Gives a file's name cut before its last dot, so "a.tar.gz" becomes "a.tar" and a name with no
 * dot comes back whole.
 */
package unnamed

import java.io.File

val File.nameWithoutExtension: String
    get() = name.substringBeforeLast(".")
