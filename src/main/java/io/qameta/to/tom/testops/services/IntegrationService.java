/*
 * Retrofit client for reading integrations and for paging or removing a project's integration
 * links; each request is built lazily and run by the caller.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.Integration;
import io.qameta.to.tom.testops.dto.Page;
import io.qameta.to.tom.testops.dto.ProjectIntegration;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IntegrationService {

    @GET("api/rs/integration/project/{projectId}")
    Call<Page<ProjectIntegration>> getProjectIntegrations(@Path("projectId") long projectId,
                                                          @Query("page") int page,
                                                          @Query("size") int size);

    @DELETE("api/rs/integration/{integrationId}/project/{projectId}")
    Call<ResponseBody> deleteProjectIntegration(@Path("integrationId") long integrationId,
                                                @Path("projectId") long projectId);

    /**
     * Retrofit rejects a null integrationId for a path parameter before any request is sent.
     */
    @GET("api/rs/integration/{id}")
    Call<Integration> findById(@Path("id") Long integrationId);
}
