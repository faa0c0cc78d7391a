package cyrivia.plugin.websquare

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.ResponseBody

import org.apache.commons.io.IOUtils

/**
 * CyriVia LegacyStorage 설정 함수
 */
fun CoroutineScope.prepareLegacyStorage(destFile: File, responseBody: ResponseBody): Job {
    // Parent directories are created before the write is launched, so FileOutputStream can open
    // destFile.
    if (!destFile.parentFile!!.exists()) {
        destFile.parentFile?.mkdirs()
    }
    // The write runs on the IO dispatcher; join the returned Job before reading destFile.
    return launch(Dispatchers.IO) {
        FileOutputStream(destFile).use { fos ->
            // Note: 일단 Stream을 바로 사용하지 않고 메모리에 저장해서 사용하도록 한다.
            IOUtils.write(responseBody.bytes(), fos)
        }
    }
}
