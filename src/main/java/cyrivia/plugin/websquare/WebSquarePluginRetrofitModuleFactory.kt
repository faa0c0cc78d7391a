/*
 * Builds a WebsquareRetrofitModule from the SDK's OkHttp client builder and the configured server
 * URL, creating a new module on each invocation.
 */
package cyrivia.plugin.websquare

import inswave.cyrivia.CyriViaSdk
import inswave.cyrivia.config.CyriViaConfig

import cyrivia.plugin.websquare.retrofit.WebsquareRetrofitModule

internal object WebSquarePluginRetrofitModuleFactory : () -> WebsquareRetrofitModule {
    override fun invoke(): WebsquareRetrofitModule =
        WebsquareRetrofitModule(
            CyriViaSdk.getOptions().getOkHttpClientBuilder(),
            CyriViaConfig.serverUrl
        )
}
