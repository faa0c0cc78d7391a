package cyrivia.plugin.websquare

import android.content.ContentResolver
import android.net.Uri
import org.apache.commons.io.IOUtils

internal suspend fun WebSquarePlugin.writeResponseToStream(resolver: ContentResolver, fileUri: Uri?) {
    // "rwt" truncates any existing content; a null stream skips the write without any error.
    resolver.openOutputStream(fileUri!!, "rwt")?.use { out ->
        IOUtils.write(responseBody.bytes(), out)
    }
}
