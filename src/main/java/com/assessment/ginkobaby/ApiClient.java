/*
 * Caches the Retrofit service and rebuilds it whenever baseUrl differs from the URL the cached one
 * was built for.
 */
package com.assessment.ginkobaby;

import net.sourceforge.UI.api.AppApi;

/**
 * The app's backend: AppApplication sets baseUrl, getApi() serves AppApi for it.
 */
public class ApiClient {

    public static String baseUrl;

    private static AppApi api;
    private static String apiUrl;

    public static synchronized AppApi getApi() {
        // A null baseUrl throws here, so baseUrl must be set before the first call.
        if (api == null || !baseUrl.equals(apiUrl)) {
            api = RetrofitClient.create(baseUrl, AppApi.class);
            apiUrl = baseUrl;
        }
        return api;
    }
}
