/*
 * Hands out Retrofit service proxies for the backend without any Authorization header. They all
 * share one static Retrofit, built at class load with 60-second timeouts and a logging
 * interceptor. In debug builds that interceptor logs full bodies, and in other builds it logs
 * nothing.
 */
package com.zenlenor.mostaza.network;

import com.zenlenor.mostaza.BuildConfig;
import com.zenlenor.mostaza.util.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {

	private static OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
			.readTimeout(60,TimeUnit.SECONDS)
			.connectTimeout(60,TimeUnit.SECONDS)
            .addInterceptor(new HttpLoggingInterceptor().setLevel(BuildConfig.DEBUG
                    ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE));

	/**
	 * The lenient Gson accepts slightly malformed JSON when it converts bodies.
	 */
	private static Gson gson = new GsonBuilder().setLenient().create();

	private static Retrofit.Builder builder;
	private static Retrofit retrofit;
	static {
		builder = new Retrofit.Builder()
				.baseUrl(NetworkUtils.backend("https://admin.shop.example/api/"))
				.client(httpClient.build())
				.addConverterFactory(GsonConverterFactory.create(gson));
		retrofit = builder.build();
	}

	/**
	 * Recreates any static found null, and the fallback client uses a RetryInterceptor instead of
	 * the logging one, so it retries 500 replies but logs nothing. Each call returns a new proxy
	 * over the same shared Retrofit and client.
	 */
	public static <S> S createService(Class<S> serviceClass) {
		if(httpClient == null) {
			httpClient = new OkHttpClient.Builder()
					.readTimeout(60,TimeUnit.SECONDS)
					.connectTimeout(60,TimeUnit.SECONDS)
					.addInterceptor(new RetryInterceptor());
		}

		if(gson == null) {
			gson = new GsonBuilder().setLenient().create();
		}

		if(builder == null) {
			builder = new Retrofit.Builder()
					.baseUrl(NetworkUtils.backend("https://admin.shop.example/api/"))
					.client(httpClient.build())
					.addConverterFactory(GsonConverterFactory.create(gson));
		}

		if(retrofit == null) {
			retrofit = builder.build();
		}

		return retrofit.create(serviceClass);
	}



}
