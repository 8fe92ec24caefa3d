/*
 * Retrofit calls for statuses and workflows: creating a status, reading statuses and workflows
 * either whole or one page at a time, and fetching a single workflow by id. Each List and Page
 * pair shares an endpoint and differs only in the type the reply is decoded into.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.Page;
import io.qameta.to.tom.testops.dto.Status;
import io.qameta.to.tom.testops.dto.Workflow;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface StatusService {

    @POST("api/rs/status")
    Call<Status> create(@Body Status status);

    @GET("api/rs/status")
    Call<List<Status>> getStatusesAsList();

    @GET("api/rs/workflow")
    Call<List<Workflow>> getWorkflowsAsList();

    @GET("api/rs/status")
    Call<Page<Status>> find(@Query("page") int page,
                            @Query("size") int size);

    @GET("api/rs/workflow")
    Call<Page<Workflow>> getWorkflows(@Query("page") int page,
                                      @Query("size") int size);

    @GET("api/rs/workflow/{id}")
    Call<Workflow> getWorkflow(@Path("id") Long id);
}
