// Stand-in for androidx.core.content.FileProvider (AndroidX Core): the provider the manifest
// declares, and getUriForFile, which maps a file under one of the roots named in the provider's
// android.support.FILE_PROVIDER_PATHS meta-data to content://<authority>/<root name>/<path>.
// Reading files through the provider is not stood in for.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * No rows here; the library answers the file's display name and size.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    /**
     * Null here; the library gives the MIME type from the file extension, or
     * application/octet-stream.
     */
    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")

    /**
     * Deletes nothing here; the library deletes the file and returns 1 on success.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external updates")

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority)
                .filter { (_, root) -> path == root || path.startsWith("$root/") }
                .maxByOrNull { (_, root) -> root.length }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val relative = path.substring(root.length).trimStart('/')
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(name) + "/" + Uri.encode(relative, "/")).build()
        }

        /** The (name, canonical directory) pairs of the provider's paths XML. */
        private fun roots(context: Context, authority: String): List<Pair<String, String>> {
            // Parsed again on every call; the library caches the roots per authority.
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data")
            val roots = mutableListOf<Pair<String, String>>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val base = when (parser.name) {
                    "root-path" -> File("/")
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    "external-path" -> Environment.getExternalStorageDirectory()
                    "external-files-path" -> context.getExternalFilesDir(null)
                    "external-cache-path" -> context.externalCacheDir
                    else -> null
                } ?: continue
                val name = parser.getAttributeValue(null, "name") ?: continue
                val dir = File(base, parser.getAttributeValue(null, "path") ?: "")
                roots.add(name to dir.canonicalPath.trimEnd('/'))
            }
            return roots
        }
    }
}
