/*
 * Retrofit interface whose single call fetches the initial settings as ConfigVars.
 */
package com.zenlenor.mostaza.network.client;

import com.zenlenor.mostaza.network.ConfigVars;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ConfigClient {
    @GET("settings/initial/")
    Call<ConfigVars> config();
}
