/*
 * Declares the POST endpoint; the path is inserted without encoding, so slashes in it stay path
 * separators, and caller headers and the raw body are passed through.
 */
package cyrivia.plugin.websquare.retrofit

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path

interface WebsquareRetrofitService {
    @POST("{path}")
    suspend fun excelDownloadWebSquare(
        @Path("path", encoded = true) path: String,
        @HeaderMap headerMap: Map<String, String>,
        @Body body: String,
    ): Response<ResponseBody>
}
