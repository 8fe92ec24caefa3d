/*
 * Declares the HTTP calls a Retrofit client makes to the server: account and health checks,
 * reading and editing test cases, comments, projects, issues, members, tags, jobs, launches, test
 * results, executions, file uploads, and custom field, issue and role schemas. Each method returns
 * a Call that sends nothing until the caller runs execute or enqueue. Retrofit builds the request
 * from the annotations and decodes the reply into the declared type with the converter the client
 * was built with. Paths have no leading slash, so they resolve under the base URL's own path.
 * Paged lookups take page and size as primitive ints, so both are always sent, while a null Long,
 * Boolean or String filter is left out of the query.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.Account;
import io.qameta.to.tom.testops.dto.Attachment;
import io.qameta.to.tom.testops.dto.Comment;
import io.qameta.to.tom.testops.dto.CreateLaunchEvent;
import io.qameta.to.tom.testops.dto.CustomField;
import io.qameta.to.tom.testops.dto.CustomFieldSchema;
import io.qameta.to.tom.testops.dto.CustomFieldValue;
import io.qameta.to.tom.testops.dto.Execution;
import io.qameta.to.tom.testops.dto.FileUploadResult;
import io.qameta.to.tom.testops.dto.Health;
import io.qameta.to.tom.testops.dto.Issue;
import io.qameta.to.tom.testops.dto.IssueSchema;
import io.qameta.to.tom.testops.dto.IssueTracker;
import io.qameta.to.tom.testops.dto.Job;
import io.qameta.to.tom.testops.dto.Launch;
import io.qameta.to.tom.testops.dto.Layer;
import io.qameta.to.tom.testops.dto.Member;
import io.qameta.to.tom.testops.dto.MemberSchema;
import io.qameta.to.tom.testops.dto.Page;
import io.qameta.to.tom.testops.dto.Project;
import io.qameta.to.tom.testops.dto.Role;
import io.qameta.to.tom.testops.dto.Scenario;
import io.qameta.to.tom.testops.dto.StartExecutionEvent;
import io.qameta.to.tom.testops.dto.StopExecutionEvent;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.TestCaseId;
import io.qameta.to.tom.testops.dto.TestCaseOverview;
import io.qameta.to.tom.testops.dto.TestCaseRelation;
import io.qameta.to.tom.testops.dto.TestResult;
import io.qameta.to.tom.testops.dto.TestResultInfo;
import io.qameta.to.tom.testops.dto.TestTag;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The interface has no fields, so a single instance created by Retrofit can issue any number of
 * calls.
 */
public interface ServerApi {

    @GET("api/uaa/account/me")
    Call<Account> getAccount();

    @GET("api/rs/health")
    Call<Health> getHealth();

    /**
     * Example: findTestCases(5L, null, 0, 25) requests
     * api/rs/testcasetree/leaf?projectId=5&page=0&size=25, because the null search is omitted
     * rather than sent empty.
     */
    @GET("api/rs/testcasetree/leaf")
    Call<Page<TestCase>> findTestCases(@Query("projectId") Long projectId,
                                       @Query("search") String search,
                                       @Query("page") int page,
                                       @Query("size") int size);

    /**
     * Uses the same paging as findTestCases, but the filter is an RQL expression. Retrofit
     * URL-encodes it, so pass it unencoded.
     */
    @GET("api/rs/testcase/__search")
    Call<Page<TestCase>> findTestCasesByRql(@Query("projectId") Long projectId,
                                            @Query("rql") String rql,
                                            @Query("page") int page,
                                            @Query("size") int size);

    /**
     * The reply is the raw attachment stream, not decoded JSON. The caller owns the ResponseBody
     * and must close it after reading so the connection is released.
     */
    @GET("api/rs/testcase/attachment/{id}/content")
    Call<ResponseBody> getAttachmentFile(@Path("id") Long id);

    @GET("api/rs/testcase/{id}")
    Call<TestCase> getTestCase(@Path("id") Long id);

    @GET("api/rs/testcase/{id}/overview")
    Call<TestCaseOverview> getTestCaseOverview(@Path("id") Long id);

    @GET("api/rs/testcase/{id}/scenario")
    Call<Scenario> getTestCaseScenario(@Path("id") Long id);

    /**
     * With Void, any reply body is discarded, and only the response status shows whether the call
     * succeeded.
     */
    @POST("api/rs/testcase/{id}/scenario")
    Call<Void> setTestCaseScenario(@Path("id") Long id, @Body Scenario scenario);

    @GET("api/rs/testcase/{id}/tag")
    Call<List<TestTag>> getTestCaseTags(@Path("id") Long id);

    /**
     * Posts the given list as the body and decodes the list the server sends back. The members,
     * issues, relations and custom field value setters below follow the same pattern.
     */
    @POST("api/rs/testcase/{id}/tag")
    Call<List<TestTag>> setTestCaseTags(@Path("id") Long id, @Body List<TestTag> tags);

    @GET("api/rs/testcase/{id}/members")
    Call<List<Member>> getTestCaseMembers(@Path("id") Long id);

    @POST("api/rs/testcase/{id}/members")
    Call<List<Member>> setTestCaseMembers(@Path("id") Long id, @Body List<Member> members);

    @GET("api/rs/testcase/{id}/issue")
    Call<List<Issue>> getTestCaseIssues(@Path("id") Long id);

    @POST("api/rs/testcase/{id}/issue")
    Call<List<Issue>> setTestCaseIssues(@Path("id") Long id, @Body List<Issue> issues);

    @GET("api/rs/testcase/{id}/cfv")
    Call<List<CustomFieldValue>> getTestCaseCustomFields(@Path("id") Long id);

    /**
     * This method and the next map the same endpoint and differ only in the element type the JSON
     * is decoded into. Call the one that matches the shape the server returns.
     */
    @GET("api/rs/testcase/{id}/relation")
    Call<List<TestCaseRelation>> getTestCaseRelations(@Path("id") Long id);

    @GET("api/rs/testcase/{id}/relation")
    Call<List<io.qameta.to.tom.testops.dto.old.TestCaseRelation>> getOldTestCaseRelations(@Path("id") Long id);

    @POST("api/rs/testcase/{id}/relation")
    Call<List<TestCaseRelation>> setTestCaseRelations(@Path("id") Long id, @Body List<TestCaseRelation> relations);

    /**
     * Unlike the per-id getters, the test case id goes in the query, and the reply is a Page
     * rather than a List.
     */
    @GET("api/rs/testcase/attachment")
    Call<Page<Attachment>> getTestCaseAttachments(@Query("testCaseId") Long testCaseId);

    /**
     * The id becomes a form part named testCaseId, converted by the client's converter. Each file
     * part is added exactly as built, so the caller must set each part's form name and file name.
     */
    @Multipart
    @POST("api/rs/testcase/attachment")
    Call<List<Attachment>> uploadTestCaseAttachment(@Part("testCaseId") Long testCaseId,
                                                    @Part List<MultipartBody.Part> files);

    @POST("api/rs/testcase/{id}/clone")
    Call<TestCase> cloneTestCase(@Path("id") Long id, @Body TestCase testCase);

    @POST("api/rs/testcase")
    Call<TestCase> createTestCase(@Body TestCase testCase);

    /**
     * Uses the same endpoint as the one-argument overload. Each list element becomes a repeated
     * query parameter, so [4, 9] adds ?customFieldValue=4&customFieldValue=9, and a null list adds
     * nothing.
     */
    @POST("api/rs/testcase")
    Call<TestCase> createTestCase(@Body TestCase testCase, @Query("customFieldValue") List<Long> customFieldValues);

    @PATCH("api/rs/testcase")
    Call<TestCase> updateTestCase(@Body TestCase testCase);

    @POST("api/rs/testcase/{id}/cfv")
    Call<List<CustomFieldValue>> setTestCaseCustomFields(@Path("id") Long id, @Body List<CustomFieldValue> customFieldValues);

    @POST("api/rs/comment")
    Call<Comment> addComment(@Body Comment comment);

    /**
     * The caller should close the returned ResponseBody even when it is not read. The same applies
     * to deleteTag.
     */
    @DELETE("api/rs/comment/{id}")
    Call<ResponseBody> deleteComment(@Path("id") Long id);

    @GET("api/rs/comment")
    Call<Page<Comment>> findComments(@Query("testCaseId") Long testCaseId,
                                     @Query("page") int page,
                                     @Query("size") int size);

    /**
     * This method and pageProjects share one endpoint and differ only in whether the reply is
     * decoded as a bare List or a Page. A null my is omitted from the query.
     */
    @GET("api/rs/project")
    Call<List<Project>> listProjects();

    @GET("api/rs/project")
    Call<Page<Project>> pageProjects(@Query("my") Boolean my,
                                     @Query("page") int page,
                                     @Query("size") int size);

    @GET("api/rs/issue")
    Call<List<Issue>> getIssues();

    @POST("api/rs/issue")
    Call<Issue> createIssue(@Body Issue issue);

    @GET("api/rs/issuetracker")
    Call<List<IssueTracker>> getIssueTrackers();

    @GET("api/rs/role")
    Call<List<Role>> getRoles();

    /**
     * A null customFieldId is dropped, so the request goes to api/rs/member with no filter.
     */
    @GET("api/rs/member")
    Call<List<Member>> getMembers(@Query("customFieldId") Long customFieldId);

    @POST("api/rs/member")
    Call<Member> createMember(@Body Member member);

    @GET("api/rs/tag")
    Call<List<TestTag>> getTags();

    @POST("api/rs/tag")
    Call<TestTag> createTag(@Body TestTag tag);

    @DELETE("api/rs/tag/{id}")
    Call<ResponseBody> deleteTag(@Path("id") Long id);

    @GET("api/rs/testlayer")
    Call<List<Layer>> getLayers();

    @POST("api/rs/job")
    Call<Job> createJob(@Body Job job);

    /**
     * Both lookup keys go in the query, and a single Job is decoded rather than a list.
     */
    @GET("api/rs/job")
    Call<Job> findJob(@Query("projectId") Long projectId, @Query("externalId") String externalId);

    @GET("api/rs/launch/{id}")
    Call<Launch> findLaunch(@Path("id") Long id);

    @POST("api/rs/launch/new")
    Call<Launch> createLaunch(@Body CreateLaunchEvent launch);

    /**
     * Hits the same leaf endpoint as TestResultTreeService.getLeafs but without treeId or path.
     * Its entries decode as TestResultInfo, and Retrofit encodes the search value.
     */
    @GET("api/rs/testresulttree/leaf")
    Call<Page<TestResultInfo>> findLaunchTestResults(@Query("launchId") Long launchId,
                                                     @Query("search") String search,
                                                     @Query("page") int page,
                                                     @Query("size") int size);

    @GET("api/rs/testresult/__search")
    Call<Page<TestResult>> findTestResultsByRql(@Query("projectId") Long projectId,
                                                @Query("rql") String rql,
                                                @Query("page") int page,
                                                @Query("size") int size);

    /**
     * The plan is returned as the list of test case ids attached to the execution.
     */
    @GET("api/rs/execution/{id}/plan")
    Call<List<TestCaseId>> getExecutionPlan(@Path("id") Long id);

    @POST("api/rs/execution/start")
    Call<Execution> startExecution(@Body StartExecutionEvent event);

    @POST("api/rs/execution/stop")
    Call<Execution> stopExecution(@Body StopExecutionEvent event);

    @GET("api/rs/execution/{id}")
    Call<Execution> findExecution(@Path("id") Long id);

    /**
     * Looks up by the caller's external id instead of the server id, and the result is decoded as
     * a single Execution.
     */
    @GET("api/rs/execution")
    Call<Execution> findExecutionByExternalId(@Query("externalId") String externalId);

    /**
     * The launch id goes in the path, so only the file parts travel in the multipart body.
     */
    @Multipart
    @POST("api/rs/launch/{id}/upload/file")
    Call<List<FileUploadResult>> uploadLaunchFiles(@Path("id") Long launchId,
                                                   @Part List<MultipartBody.Part> files);

    /**
     * The id is a RequestBody that is sent unchanged as a part named id, so the caller chooses its
     * media type.
     */
    @Multipart
    @POST("api/rs/upload/file")
    Call<List<FileUploadResult>> uploadFiles(@Part("id") RequestBody id,
                                             @Part List<MultipartBody.Part> files);

    @GET("api/rs/field")
    Call<List<CustomField>> getCustomFields();

    /**
     * When projectId is null, the query parameter is omitted and this request matches the
     * no-argument overload.
     */
    @GET("api/rs/field")
    Call<List<CustomField>> getCustomFields(@Query("projectId") Long projectId);

    @GET("api/rs/cfv")
    Call<List<CustomFieldValue>> getCustomFieldsValues(@Query("customFieldId") Long customFieldId);

    @POST("api/rs/cfv")
    Call<CustomFieldValue> createCustomFieldsValue(@Body CustomFieldValue customFieldValue);

    /**
     * The schema endpoints below each come in List and Page forms on one path. The Page form adds
     * the page and size query parameters, and the caller must use the variant whose result type
     * fits the reply.
     */
    @GET("api/rs/cfschema")
    Call<List<CustomFieldSchema>> getCustomFieldSchemasList(@Query("projectId") Long projectId);

    @GET("api/rs/cfschema")
    Call<Page<CustomFieldSchema>> getCustomFieldSchemasPage(@Query("projectId") Long projectId,
                                                            @Query("page") int page,
                                                            @Query("size") int size);

    @GET("api/rs/issueschema")
    Call<List<IssueSchema>> getIssueSchemasList(@Query("projectId") Long projectId);

    @GET("api/rs/issueschema")
    Call<Page<IssueSchema>> getIssueSchemasPage(@Query("projectId") Long projectId,
                                                @Query("page") int page,
                                                @Query("size") int size);

    @GET("api/rs/roleschema")
    Call<List<MemberSchema>> getMembersSchemasList(@Query("projectId") Long projectId);

    @GET("api/rs/roleschema")
    Call<Page<MemberSchema>> getMembersSchemasPage(@Query("projectId") Long projectId,
                                                   @Query("page") int page,
                                                   @Query("size") int size);
}
