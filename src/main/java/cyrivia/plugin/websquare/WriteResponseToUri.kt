/*
 * Copies the whole response body into the Uri's output stream and closes the stream afterwards. A
 * null Uri throws NullPointerException.
 */
package cyrivia.plugin.websquare

import android.content.ContentResolver
import android.net.Uri
import org.apache.commons.io.IOUtils

// "rwt" truncates any existing content before writing.
internal suspend fun WebSquarePlugin.writeResponseToUri(resolver: ContentResolver, fileUri: Uri?) {
    resolver.openOutputStream(fileUri!!, "rwt").use { out ->
        IOUtils.write(responseBody.bytes(), out)
    }
}
