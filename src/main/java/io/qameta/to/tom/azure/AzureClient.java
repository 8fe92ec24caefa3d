/*
 * Retrofit interface declaring the Azure DevOps REST calls used to read projects, test plans,
 * suites, test cases, work items and attachment content. Most resources have a pair of methods:
 * one on the "testplan" or project-scoped route, and an "OldApi" twin on the older "test" route or
 * an organization-only path. Each method returns a Call that does nothing until it is executed or
 * enqueued. The paths have no leading slash, so Retrofit resolves them relative to the base URL
 * path. The api-version string comes from the caller on every request.
 */
package io.qameta.to.tom.azure;

import io.qameta.to.tom.azure.dto.AzureProject;
import io.qameta.to.tom.azure.dto.AzureTestCase;
import io.qameta.to.tom.azure.dto.AzureTestCases;
import io.qameta.to.tom.azure.dto.AzureTestPlan;
import io.qameta.to.tom.azure.dto.AzureTestPlans;
import io.qameta.to.tom.azure.dto.AzureTestSuites;
import io.qameta.to.tom.azure.dto.AzureWorkItem;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AzureClient {

    /**
     * Reads a single project; the project name is a path segment under the organization's _apis
     * route.
     */
    @GET("{organization}/_apis/projects/{project}")
    Call<AzureProject> getProject(@Path("organization") String organizationName,
                                  @Path("project") String projectName,
                                  @Query("api-version") String apiVersion);

    /**
     * Lists the plans of a project on the newer testplan route; getTestPlansOldApi below is the
     * twin on the test route.
     */
    @GET("{organization}/{project}/_apis/testplan/plans")
    Call<AzureTestPlans> getTestPlans(@Path("organization") String organizationName,
                                      @Path("project") String projectName,
                                      @Query("api-version") String apiVersion);

    @GET("{organization}/{project}/_apis/testplan/plans/{planId}")
    Call<AzureTestPlan> getTestPlan(@Path("organization") String organizationName,
                                    @Path("project") String projectName,
                                    @Path("planId") Integer planId,
                                    @Query("api-version") String apiVersion);

    /**
     * The older test route returns the same AzureTestPlans and AzureTestPlan types, so callers can
     * switch routes without changing how they map the result.
     */
    @GET("{organization}/{project}/_apis/test/plans")
    Call<AzureTestPlans> getTestPlansOldApi(@Path("organization") String organizationName,
                                            @Path("project") String projectName,
                                            @Query("api-version") String apiVersion);

    @GET("{organization}/{project}/_apis/test/plans/{planId}")
    Call<AzureTestPlan> getTestPlanOldApi(@Path("organization") String organizationName,
                                          @Path("project") String projectName,
                                          @Path("planId") Integer planId,
                                          @Query("api-version") String apiVersion);

    /**
     * The tree-view flag is sent as the asTreeView query parameter here.
     */
    @GET("{organization}/{project}/_apis/testplan/plans/{planId}/suites")
    Call<AzureTestSuites> getTestSuites(@Path("organization") String organizationName,
                                        @Path("project") String projectName,
                                        @Path("planId") Integer planId,
                                        @Query("asTreeView") boolean asTreeView,
                                        @Query("api-version") String apiVersion);

    /**
     * On the older route the same flag is sent under the parameter name "$asTreeView" instead.
     */
    @GET("{organization}/{project}/_apis/test/plans/{planId}/suites")
    Call<AzureTestSuites> getTestSuitesOldApi(@Path("organization") String organizationName,
                                              @Path("project") String projectName,
                                              @Path("planId") Integer planId,
                                              @Query("$asTreeView") boolean asTreeView,
                                              @Query("api-version") String apiVersion);

    /**
     * Finds the suites that contain a test case, scoped to the project.
     */
    @GET("{organization}/{project}/_apis/testplan/suites")
    Call<AzureTestSuites> getTestSuitesByTestCaseId(@Path("organization") String organizationName,
                                                    @Path("project") String projectName,
                                                    @Query("testCaseId") Integer testCaseId,
                                                    @Query("api-version") String apiVersion);

    /**
     * This variant takes no project, so the lookup runs across the whole organization.
     */
    @GET("{organization}/_apis/test/suites")
    Call<AzureTestSuites> getTestSuitesByTestCaseIdOldApi(@Path("organization") String organizationName,
                                                          @Query("testCaseId") Integer testCaseId,
                                                          @Query("api-version") String apiVersion);

    /**
     * Lists the test cases of one suite inside one plan; both the plan and suite ids must be
     * given.
     */
    @GET("{organization}/{project}/_apis/testplan/plans/{planId}/suites/{suiteId}/TestCase")
    Call<AzureTestCases> getTestCases(@Path("organization") String organizationName,
                                      @Path("project") String projectName,
                                      @Path("planId") Integer planId,
                                      @Path("suiteId") Integer suiteId,
                                      @Query("api-version") String apiVersion);

    @GET("{organization}/{project}/_apis/test/plans/{planId}/suites/{suiteId}/testcases")
    Call<AzureTestCases> getTestCasesOldApi(@Path("organization") String organizationName,
                                            @Path("project") String projectName,
                                            @Path("planId") Integer planId,
                                            @Path("suiteId") Integer suiteId,
                                            @Query("api-version") String apiVersion);

    /**
     * Fetches one test case on the newer route but is declared to return the list wrapper
     * AzureTestCases.
     */
    @GET("{organization}/{project}/_apis/testplan/plans/{planId}/suites/{suiteId}/TestCase/{id}")
    Call<AzureTestCases> getTestCase(@Path("organization") String organizationName,
                                     @Path("project") String projectName,
                                     @Path("planId") Integer planId,
                                     @Path("suiteId") Integer suiteId,
                                     @Path("id") Integer testCaseId,
                                     @Query("api-version") String apiVersion);

    /**
     * The older route is declared to return a single AzureTestCase rather than the list wrapper.
     */
    @GET("{organization}/{project}/_apis/test/plans/{planId}/suites/{suiteId}/testcases/{id}")
    Call<AzureTestCase> getTestCaseOldApi(@Path("organization") String organizationName,
                                          @Path("project") String projectName,
                                          @Path("planId") Integer planId,
                                          @Path("suiteId") Integer suiteId,
                                          @Path("id") Integer testCaseId,
                                          @Query("api-version") String apiVersion);

    /**
     * The "$expand" value is passed through as given; when it is null Retrofit leaves the
     * parameter off the request.
     */
    @GET("{organization}/{project}/_apis/wit/workitems/{id}")
    Call<AzureWorkItem> getWorkItem(@Path("organization") String organizationName,
                                    @Path("project") String projectName,
                                    @Path("id") Integer workItemId,
                                    @Query("api-version") String apiVersion,
                                    @Query("$expand") String expand);

    /**
     * Same work item read without a project segment.
     */
    @GET("{organization}/_apis/wit/workitems/{id}")
    Call<AzureWorkItem> getWorkItemOldApi(@Path("organization") String organizationName,
                                          @Path("id") Integer workItemId,
                                          @Query("api-version") String apiVersion,
                                          @Query("$expand") String expand);

    /**
     * Returns the raw attachment bytes as an OkHttp ResponseBody, which the caller must close
     * after reading; the id is a string, not an integer.
     */
    @GET("{organization}/{project}/_apis/wit/attachments/{id}")
    Call<ResponseBody> getAttachment(@Path("organization") String organizationName,
                                     @Path("project") String projectName,
                                     @Path("id") String id,
                                     @Query("api-version") String apiVersion);

    /**
     * Organization-level attachment download, with no project segment.
     */
    @GET("{organization}/_apis/wit/attachments/{id}")
    Call<ResponseBody> getAttachmentOldApi(@Path("organization") String organizationName,
                                           @Path("id") String id,
                                           @Query("api-version") String apiVersion);
}
