/*
 * Runs writeResponseToUri on Dispatchers.IO in the receiver scope and returns the Job, so callers
 * can join or cancel the write.
 */
package cyrivia.plugin.websquare

import android.content.ContentResolver
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchWriteToUri(
    plugin: WebSquarePlugin,
    resolver: ContentResolver,
    fileUri: Uri?
) = launch(Dispatchers.IO) {
    plugin.writeResponseToUri(resolver, fileUri)
}
