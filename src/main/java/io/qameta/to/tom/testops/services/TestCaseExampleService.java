/*
 * Retrofit interface that builds examples from parameter values and stores example rows on a test
 * case.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.TestCaseExample;
import io.qameta.to.tom.testops.dto.TestCaseParameterValues;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TestCaseExampleService {

    /**
     * n goes in the query string and the parameter value lists go in the request body.
     */
    @POST("api/rs/testcase/example/nwise")
    Call<List<TestCaseExample>> generate(@Query("n") int n, @Body List<TestCaseParameterValues> parameterValues);

    /**
     * Each inner list forms one example row, and testCaseId fills the path segment.
     */
    @POST("api/rs/testcase/{testCaseId}/example")
    Call<List<TestCaseExample>> setExamples(@Path("testCaseId") Long testCaseId,
                                            @Body List<List<TestCaseExample.ParameterValueDto>> examples);
}
