/*
 * Each create builds its own OkHttpClient and Retrofit, so services share no connection pool. The
 * interceptor reads loggingEnabled on every request, so switching it also affects services already
 * built.
 */
package com.assessment.ginkobaby;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit services: Gson replies, RxJava 1 Observables, and each call logged while
 * loggingEnabled is on.
 */
public class RetrofitClient {

    public static boolean loggingEnabled;

    /**
     * One logger serves all clients; level BODY logs the URL, headers and body of each request and
     * reply under tag RetrofitClient.
     */
    private static final HttpLoggingInterceptor logging = new HttpLoggingInterceptor(
            new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Log.d("RetrofitClient", message);
                }
            }).setLevel(HttpLoggingInterceptor.Level.BODY);

    public static <T> T create(String baseUrl, Class<T> service) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // With logging off the request goes straight on, e.g. AppStartTest's first
                        // call logs nothing; with it on, the same call's URL appears in the log.
                        return loggingEnabled ? logging.intercept(chain) : chain.proceed(chain.request());
                    }
                })
                .build();
        // Retrofit.Builder throws unless baseUrl is a valid URL ending in "/".
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(service);
    }
}
