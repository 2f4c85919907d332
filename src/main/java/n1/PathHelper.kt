/*
 * Builds paths to named files in the app's private files directory, or in its native library
 * directory through nativeLib.
 */
package n1

import android.content.Context
import java.io.File

object PathHelper {
    fun workDir(context: Context): String = context.filesDir.absolutePath

    fun file(context: Context, name: String): File = File(context.filesDir, name)

    fun path(context: Context, name: String): String = file(context, name).path

    fun nativeLib(context: Context, name: String): String =
        File(context.applicationInfo.nativeLibraryDir, name).path
}
