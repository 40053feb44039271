/*
 * Builds an APIService with the same pinning, logging level, timeouts and base URL as
 * RetrofitFactory, but its converter uses a Gson with default strict settings instead of a lenient
 * one. Each create() call makes a new client and service.
 */
package com.gallaza.zalneLio.Networking;

import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public interface RetrofitFactoryUploadingFiles {
    static APIService create() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        // Requests to the host fail unless its certificate chain matches one of these three pins.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.service.example", "sha256/F4Q2rmPPnZPRkn2L+0Rd4qDnjZA8vcZRVc0OCHWRrpY=")
                .add("api.service.example", "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=")
                .add("api.service.example", "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=")
                .build();

        // Each phase of a call may run 150 seconds before OkHttp reports a timeout.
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
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        return retrofit.create(APIService.class);

    }
}
