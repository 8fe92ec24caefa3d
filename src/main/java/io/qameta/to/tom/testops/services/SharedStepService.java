/*
 * Retrofit endpoints to list a project's shared steps, filtered by search text and archived state
 * and paged, and to create one.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.Page;
import io.qameta.to.tom.testops.dto.SharedStep;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface SharedStepService {

    /**
     * A null search or archived value is left out of the query by Retrofit, so only the project
     * and paging apply.
     */
    @GET("api/rs/sharedstep")
    Call<Page<SharedStep>> findAll(@Query("projectId") Long projectId,
                                   @Query("search") String search,
                                   @Query("archived") Boolean archived,
                                   @Query("page") int page,
                                   @Query("size") int size);

    @POST("api/rs/sharedstep")
    Call<SharedStep> create(@Body SharedStep sharedStep);
}
