/*
 * Retrofit client for a job run's test plan and for rerunning that run, which returns the
 * resulting launch.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.JobRerunRequest;
import io.qameta.to.tom.testops.dto.Launch;
import io.qameta.to.tom.testops.dto.TestCaseInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface JobRunService {

    @GET("api/rs/jobrun/{id}/plan")
    Call<List<TestCaseInfo>> getTestPlan(@Path("id") Long jobRunId);

    /**
     * Same endpoint as the one-argument overload, but the expected flag is always added as a query
     * parameter, whether true or false.
     */
    @GET("api/rs/jobrun/{id}/plan")
    Call<List<TestCaseInfo>> getTestPlan(@Path("id") Long jobRunId,
                                         @Query("expected") boolean expected);

    @POST("api/rs/jobrun/{id}/rerun")
    Call<Launch> rerun(@Path("id") Long id, @Body JobRerunRequest req);
}
