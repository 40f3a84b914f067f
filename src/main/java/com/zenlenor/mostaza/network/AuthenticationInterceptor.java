/*
 * OkHttp interceptor that puts a fixed Authorization header, given once at construction, on each
 * request it sees and turns any failure during the call into an IOException.
 */
package com.zenlenor.mostaza.network;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthenticationInterceptor implements Interceptor {

	private String authToken;

	/**
	 * Package-private, so only classes in this package create it; the token is sent verbatim, for
	 * example a ready-made Basic credential.
	 */
	AuthenticationInterceptor(String token) {
		this.authToken = token;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {

		Request original = chain.request();

		// Request customization: add request headers
		Request.Builder requestBuilder = original.newBuilder()
				.header("Authorization", authToken);

		Request request = requestBuilder.build();
		Response response = null;

		// The body object is run through Gson as a check; any exception closes the response before
		// rethrowing, so no connection stays open.
		try {
			response = chain.proceed(request);
			Gson gson = new Gson();
			String responseString = gson.toJson(response.body());
			if(responseString.length() == 0) {
				throw new IOException("Server error code:");
			}
		} catch (Exception  e) {
			if (response != null) response.close();
			throw new IOException("Server error code:");
		} catch (Error error) {
			throw new IOException("Server error code:");
		}
		if(response == null) {
			throw new IOException("Server error code:");
		}

		return response;
	}
}
