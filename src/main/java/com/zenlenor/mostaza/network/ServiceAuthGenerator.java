/*
 * Builds Retrofit service proxies for the backend in two flavours: one with a fixed header such as
 * a Basic client credential, and one with the signed-in user's stored tokens and automatic
 * refresh. The static builders, Gson and Retrofit are shared across calls, and both entry points
 * are synchronized because they rewrite those objects. On a 401 the user client's authenticator
 * calls the refresh endpoint through the Basic flavour, saves the new tokens and replays the
 * request; when that is impossible it clears the session with logOut.
 */
package com.zenlenor.mostaza.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenlenor.mostaza.BuildConfig;
import com.zenlenor.mostaza.MostazaApplication;
import com.zenlenor.mostaza.network.client.LoginClient;
import com.zenlenor.mostaza.util.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceAuthGenerator {

	/**
	 * This builder is shared and gets changed by later calls; defaultHttpClient is the fixed
	 * client used by the static Retrofit.
	 */
	private static OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
			.readTimeout(60,TimeUnit.SECONDS)
			.connectTimeout(60,TimeUnit.SECONDS);
	/**
	 * The static Retrofit starts with this client, which has no interceptors, so it sends no
	 * Authorization header.
	 */
	private static OkHttpClient defaultHttpClient = new OkHttpClient.Builder()
			.readTimeout(60,TimeUnit.SECONDS)
			.connectTimeout(60,TimeUnit.SECONDS).build();
	private static Gson gson = new GsonBuilder().setLenient().create();


	private static Retrofit.Builder builder;
	private static Retrofit retrofit;
	static {
		builder = new Retrofit.Builder()
				.baseUrl(NetworkUtils.backend("https://admin.shop.example/api/"))
				.client(defaultHttpClient)
				.addConverterFactory(GsonConverterFactory.create(gson));
		retrofit = builder.build();
	}

	/**
	 * Only when both values are non-empty does Credentials.basic produce the 'Basic ' plus Base64
	 * of 'id:secret' header value that the private overload installs.
	 */
	public static <S> S createAuthService(Class<S> serviceClass, String clientId, String clientSecret) {
			if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientSecret)) {
				String authToken = Credentials.basic(clientId, clientSecret);
				return createAuthService(serviceClass, authToken);
			} else {
				return createAuthService(serviceClass, null, null);
			}
	}

	/**
	 * Recreates any shared static that is null. For a non-empty token it then rebuilds the shared
	 * client and replaces the static Retrofit, so later callers share the newest token. Any
	 * Throwable yields null, so callers must cope with a null service.
	 */
	private static synchronized <S> S createAuthService(
			Class<S> serviceClass, final String authToken) {

		if(httpClient == null) {
			httpClient = new OkHttpClient.Builder()
					.readTimeout(60,TimeUnit.SECONDS)
					.connectTimeout(60,TimeUnit.SECONDS);
		}

		if(defaultHttpClient == null) {
			defaultHttpClient = new OkHttpClient.Builder()
					.readTimeout(60,TimeUnit.SECONDS)
					.connectTimeout(60,TimeUnit.SECONDS).build();
		}

		if(gson == null) {
			gson = new GsonBuilder().setLenient().create();
		}

		if(builder == null) {
			builder = new Retrofit.Builder()
					.baseUrl(NetworkUtils.backend("https://admin.shop.example/api/"))
					.client(defaultHttpClient)
					.addConverterFactory(GsonConverterFactory.create(gson));
		}

		if(retrofit == null) {
			retrofit = builder.build();
		}

		try {

			if (!TextUtils.isEmpty(authToken))
			{
				AuthenticationInterceptor interceptor =
						new AuthenticationInterceptor(authToken);


					// Clearing first stops interceptors piling up; without it each call would add
					// another logging and header interceptor to the shared builder.
					httpClient.interceptors().clear();
					if (BuildConfig.DEBUG) {
						HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
						logging.setLevel(HttpLoggingInterceptor.Level.BODY);
						httpClient.addInterceptor(logging);
					}

					// It is added after logging, so in debug builds the logged request is seen
					// before this header is set.
					httpClient.addInterceptor(interceptor);
					builder.client(httpClient.build());

					retrofit = builder.build();
				}

			// With an empty token the Retrofit from the previous call is reused, together with
			// whatever header it was last built with.
			return retrofit.create(serviceClass);

		} catch (Exception e) {
			return null;
		} catch (Error error) {
			return null;
		}

	}

	/**
	 * Builds a fresh client on each call with the tokens as they are stored at that moment. The
	 * tokens are captured in final locals, so an older client keeps its old header until the
	 * authenticator replaces it on a 401. A failure while building logs the user out and returns
	 * null.
	 */
	public static OkHttpClient getOkHttpClient() {
		try {
			// A builder of its own, so the shared one of the basic-auth services never gets this
			// client's interceptors or refresh authenticator.
			OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
					.readTimeout(60,TimeUnit.SECONDS)
					.connectTimeout(60,TimeUnit.SECONDS);

			if (BuildConfig.DEBUG) {
				HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
				logging.setLevel(HttpLoggingInterceptor.Level.BODY);
				httpClient.addInterceptor(logging);
			}

			SharedPreferences sharedPref = MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE);
			final String token_type = sharedPref.getString("USER_TOKEN_TYPE", "");
			final String access_token = sharedPref.getString("USER_ACCESS_TOKEN", "");
			final String refresh_token = sharedPref.getString("USER_REFRESH_TOKEN", "");

			// An empty access token means no header interceptor is added, so requests go out
			// without Authorization; the authenticator is still installed.
			if (!access_token.equals("")) {

				httpClient.addInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {

						Request original = chain.request();

						// The token type and token are joined by a space: type 'Bearer' and token
						// 'abc' give 'Bearer abc'.
						Request.Builder requestBuilder = original.newBuilder()
								.header("Authorization", token_type + " " + access_token)
								.method(original.method(), original.body());
						Request request = requestBuilder.build();

						Response response = null;

						try {
							response = chain.proceed(request);
							Gson gson = new Gson();
							String responseString = gson.toJson(response.body());

							if(responseString.length() == 0) {
								throw new IOException("Server error code:");
							}
						} catch (Exception e) {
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
				});
			}
				// Added after the header interceptor, so its retries run inside it and each resend
				// already carries the header.
				httpClient.addInterceptor(new RetryInterceptor());
				// OkHttp calls this on a 401; a returned request is sent as the retry, while null
				// gives up and hands the 401 to the caller.
				httpClient.authenticator( new Authenticator() {
					@Override
					public Request authenticate(Route route, Response response) throws IOException {

						if (refresh_token != null && !refresh_token.equals("")) {

							// The refresh runs synchronously on the calling thread through the
							// Basic-auth service, which also rebuilds the shared static Retrofit.
							Call<AccessTokenOur> call = ServiceAuthGenerator.createAuthService(LoginClient.class, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET").refreshToken(refresh_token, "refresh_token");

							try {
								retrofit2.Response<AccessTokenOur> accessTokenResponse = call.execute();
									// Only a 200 counts as success; the new tokens are saved with
									// apply and the original request is replayed with the fresh
									// header.
									if (accessTokenResponse.code() == 200) {
										AccessTokenOur tokenResponse = accessTokenResponse.body();
										SharedPreferences.Editor prefs_editor = sharedPref.edit();
										prefs_editor.putString("USER_ACCESS_TOKEN", tokenResponse.getAccess_token());
										prefs_editor.putString("USER_REFRESH_TOKEN", tokenResponse.getRefresh_token());
										prefs_editor.putString("USER_TOKEN_TYPE", tokenResponse.getToken_type());
										prefs_editor.apply();

										return response.request().newBuilder()
												.header("Authorization", tokenResponse.getToken_type() + " " + tokenResponse.getAccess_token()).build();
									} else {
										logOut();
										return null;
									}

							} catch (IOException e) {
								logOut();
								return null;
							} catch (Error error) {
								logOut();
								return null;
							}
						} else {
							logOut();
							return null;
						}
					}
				});
			return httpClient.build();

		} catch (Exception e) {

			logOut();

			return null;
		} catch (Error error) {

			logOut();

			return null;
		}
	}

	/**
	 * Counts a response plus each prior response in its chain, so a reply after one retry gives 2.
	 */
	private static int responseCount(Response response) {
		int result = 1;
		while ((response = response.priorResponse()) != null) {
			result++;
		}
		return result;
	}

	/**
	 * Sets a freshly built user-token client on the shared builder and builds a new Retrofit from
	 * it, leaving the static retrofit untouched, so each call picks up the newest stored tokens.
	 */
	public static synchronized <S> S createAuthService(Class<S> serviceClass) {

		if(httpClient == null) {
			httpClient = new OkHttpClient.Builder()
					.readTimeout(60,TimeUnit.SECONDS)
					.connectTimeout(60,TimeUnit.SECONDS);
		}

		if(defaultHttpClient == null) {
			defaultHttpClient = new OkHttpClient.Builder()
					.readTimeout(60,TimeUnit.SECONDS)
					.connectTimeout(60,TimeUnit.SECONDS).build();
		}

		if(gson == null) {
			gson = new GsonBuilder().setLenient().create();
		}

		if(builder == null) {
			builder = new Retrofit.Builder()
					.baseUrl(NetworkUtils.backend("https://admin.shop.example/api/"))
					.client(defaultHttpClient)
					.addConverterFactory(GsonConverterFactory.create(gson));
		}

		Retrofit retrofit = builder.client(getOkHttpClient()).build();
		return retrofit.create(serviceClass);
	}

	/**
	 * Clears both tokens and the logged-in flag but keeps the token type; apply writes them to
	 * disk asynchronously.
	 */
	private static void logOut() {
		SharedPreferences sharedPref = MostazaApplication.getInstance().getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefs_editor = sharedPref.edit();
		prefs_editor.putBoolean("USER_LOGGED", false);
		prefs_editor.putString("USER_ACCESS_TOKEN", "");
		prefs_editor.putString("USER_REFRESH_TOKEN", "");
		prefs_editor.apply();
	}
}
