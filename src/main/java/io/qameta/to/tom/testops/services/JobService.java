/*
 * Retrofit client that pages through a project's jobs; a null projectId omits that query
 * parameter.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.Job;
import io.qameta.to.tom.testops.dto.Page;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface JobService {

    @GET("api/rs/job")
    Call<Page<Job>> getProjectJobs(@Query("projectId") Long projectId,
                                   @Query("page") int page,
                                   @Query("size") int size);
}
