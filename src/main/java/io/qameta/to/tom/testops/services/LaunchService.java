/*
 * Retrofit client for creating, fetching, searching and deleting launches; a Call must be executed
 * before any request is sent.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.CreateLaunchEvent;
import io.qameta.to.tom.testops.dto.Launch;
import io.qameta.to.tom.testops.dto.Page;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface LaunchService {

    @POST("api/rs/launch/new")
    Call<Launch> create(@Body CreateLaunchEvent createLaunchEvent);

    @GET("api/rs/launch/{id}")
    Call<Launch> findById(@Path("id") Long id);

    /**
     * Filters via the rql query string; a null rql or projectId is left out of the URL, while page
     * and size are always sent.
     */
    @GET("api/rs/launch/__search")
    Call<Page<Launch>> findAll(@Query("projectId") Long projectId,
                               @Query("rql") String rql,
                               @Query("page") int page,
                               @Query("size") int size);

    @DELETE("api/rs/launch/{id}")
    Call<Launch> delete(@Path("id") Long id);
}
