// Stand-in for the host SDK (inswave.cyrivia), which cannot be had here: only what the plug-in calls.
package inswave.cyrivia.extension

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches block in context. A failure of block, or of a coroutine that it launches in its scope,
 * reaches onError instead of crashing the app.
 */
fun CoroutineScope.launchSafety(
    context: CoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
    onError: (Throwable) -> Unit,
): Job = launch(context + CoroutineExceptionHandler { _, cause -> onError(cause) }, block = block)

fun String.addPostfix(postfix: String) = if (endsWith(postfix)) this else this + postfix
