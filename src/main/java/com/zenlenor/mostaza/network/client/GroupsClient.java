/*
 * Retrofit interface with one GET call that returns the list of groups.
 */
package com.zenlenor.mostaza.network.client;

import com.zenlenor.mostaza.dto.GroupDTO;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface GroupsClient {
    @GET("groups/")
    Call<List<GroupDTO>> listGroups();
}
