/*
 * Builds the OkHttp client for WebSquare calls: it adds SDK identifying headers unless the SDK is
 * offline, and sets default timeouts only when the caller gave no builder.
 */
package cyrivia.plugin.websquare.retrofit

import inswave.cyrivia.CyriViaSdk
import inswave.cyrivia.utils.CommonUtils

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal class WebsquareHttpClient {
    /**
     * Websquare 통신용 Retrofit Http Client를 구성한다.
     */
    fun getClient(userBuilder: OkHttpClient.Builder?): OkHttpClient {
        val builder = userBuilder ?: OkHttpClient.Builder()
        if (!CyriViaSdk.isOfflineMode()) {
            // On any exception, including one thrown by proceed, the stack trace is printed and an
            // unmodified copy of the request is sent instead.
            builder.addInterceptor { chain ->
                try {
                    val request = chain.request().newBuilder()
                        .addHeader("cyrivia-os", "Android")
                        .addHeader("cyrivia-devicetype", CommonUtils.getDeviceType())
                        .addHeader("Connection", "keep-alive")
                        .addHeader("User-Agent", "Edge")
                        .build()

                    chain.proceed(request)
                } catch (e: Exception) {
                    e.printStackTrace()
                    chain.proceed(chain.request().newBuilder().build())
                }
            }
        }
        // Default Timeout
        if (userBuilder == null) {
            // A builder supplied by the caller keeps its own timeouts; only a fresh builder gets
            // 30-second read and connect limits.
            builder.readTimeout(30, TimeUnit.SECONDS)
            builder.connectTimeout(30, TimeUnit.SECONDS)
        }
        return builder.build()
    }
}
