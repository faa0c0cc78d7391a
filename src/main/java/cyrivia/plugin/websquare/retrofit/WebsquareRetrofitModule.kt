/*
 * Wraps the Retrofit service for WebSquare Excel downloads: it builds the service lazily against
 * the server URL and returns the POST result as a flow that runs on the IO dispatcher.
 */
package cyrivia.plugin.websquare.retrofit

import com.google.gson.GsonBuilder

import inswave.cyrivia.config.CyriViaConfig
import inswave.cyrivia.extension.addPostfix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

internal class WebsquareRetrofitModule(
    private val okHttpClientBuilder: OkHttpClient.Builder?,
    private val serverUrl: String = CyriViaConfig.serverUrl,
) {
    private val gson by lazy { GsonBuilder().setLenient().create() }
    /**
     * The service is created once, on first access, so the client builder and server URL are fixed
     * at that moment.
     */
    private val websquareRetrofitService by lazy {
        Retrofit.Builder()
            .baseUrl(serverUrl.addPostfix("/"))
            .client(WebsquareHttpClient().getClient(okHttpClientBuilder))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(WebsquareRetrofitService::class.java)
    }

    suspend fun excelDownloadWebSquare(
        path: String,
        headerMap: Map<String, String>,
        body: String,
    ): Flow<Response<ResponseBody>> {
        // Emits exactly one Response, including non-2xx responses; network failures reach the
        // collector as exceptions.
        return flow {
            emit(websquareRetrofitService.excelDownloadWebSquare(path, headerMap, body))
        }.flowOn(Dispatchers.IO)
    }
}
