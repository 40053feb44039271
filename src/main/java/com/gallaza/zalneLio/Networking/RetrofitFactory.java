/*
 * Builds an APIService for calls to the API host from a lenient Gson parser, an OkHttp client with
 * certificate pinning and long timeouts, and Retrofit bound to the base URL. Each create() call
 * builds new objects and shares none with earlier calls.
 */
package com.gallaza.zalneLio.Networking;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public interface RetrofitFactory {
    static APIService create() {
        // Lenient mode lets Gson accept slightly malformed JSON instead of throwing on it.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        OkHttpClient.Builder okCliBuilder = new OkHttpClient.Builder();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE makes the interceptor log nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        // A connection to this host succeeds only if the server's certificate chain matches one of
        // these three pins.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.service.example", "sha256/F4Q2rmPPnZPRkn2L+0Rd4qDnjZA8vcZRVc0OCHWRrpY=")
                .add("api.service.example", "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=")
                .add("api.service.example", "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=")
                .build();

        // Connect, write and read may each take up to 150 seconds before the call fails.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .certificatePinner(certificatePinner)
                .connectTimeout(150, TimeUnit.SECONDS)
                .writeTimeout(150, TimeUnit.SECONDS)
                .readTimeout(150, TimeUnit.SECONDS)
                .build();

        String baseUrlReal = "https://api.service.example/";
                Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrlReal)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();
        return retrofit.create(APIService.class);

    }
}
