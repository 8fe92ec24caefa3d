/*
 * Retrofit interface that reads a test case's audit history page by page through the audit
 * endpoint.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.Page;
import io.qameta.to.tom.testops.dto.TestCaseAuditEntry;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TestCaseAuditService {

    /**
     * All three arguments travel as query parameters, and the response body is parsed into a Page.
     */
    @GET("api/rs/testcase/audit")
    Call<Page<TestCaseAuditEntry>> getTestCaseAudit(@Query("testCaseId") Long testCaseId,
                                                    @Query("page") int page,
                                                    @Query("size") int size);
}
