package cyrivia.plugin.websquare

import android.content.ContentResolver
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Like launchWriteToUri, but when no stream opens the write is skipped instead of failing.
 */
internal fun CoroutineScope.launchWriteToStream(
    plugin: WebSquarePlugin,
    resolver: ContentResolver,
    fileUri: Uri?
) = launch(Dispatchers.IO) {
    plugin.writeResponseToStream(resolver, fileUri)
}
