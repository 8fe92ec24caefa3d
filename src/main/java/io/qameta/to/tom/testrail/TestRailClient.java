package io.qameta.to.tom.testrail;

import io.qameta.to.tom.testrail.dto.TestRailAttachment;
import io.qameta.to.tom.testrail.dto.TestRailBulkResponse;
import io.qameta.to.tom.testrail.dto.TestRailCase;
import io.qameta.to.tom.testrail.dto.TestRailProject;
import io.qameta.to.tom.testrail.dto.TestRailSection;
import io.qameta.to.tom.testrail.dto.TestRailSharedStep;
import io.qameta.to.tom.testrail.dto.TestRailSuite;
import io.qameta.to.tom.testrail.dto.TestRailUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.QueryMap;
import retrofit2.http.QueryName;

public interface TestRailClient {

    String SUITE_ID = "suite_id";
    String LIMIT = "limit";
    String OFFSET = "offset";

    /**
     * Generic request.
     *
     * @param path  of the page to get
     * @param token session cookie for pages that require authentication
     * @return call to execute
     */
    @GET("index.php")
    Call<ResponseBody> request(@QueryName String path, @Header("Cookie") String token);

    /**
     * Generic request.
     *
     * @param path of the page to request
     * @return call to execute
     */
    @GET("index.php")
    @Headers({"Content-Type: application/json"})
    Call<ResponseBody> request(@QueryName String path);

    /**
     * Gets attachment contents.
     *
     * @param id    attachment id
     * @param token session cookie
     * @return call
     */
    default Call<ResponseBody> getAttachment(Integer id, String token) {
        return request(String.format("/attachments/get/%d", id), token);
    }

    /**
     * Gets attachment contents.
     *
     * @param id    attachment id
     * @param token session cookie
     * @return call
     */
    default Call<ResponseBody> getAttachment(String id, String token) {
        return request(String.format("/attachments/get/%s", id), token);
    }

    /**
     * Gets attachment contents.
     *
     * @param id attachment id
     * @return call
     */
    default Call<ResponseBody> getAttachment(String id) {
        return request(String.format("/api/v2/get_attachment/%s", id));
    }

    /**
     * Get attachments for another entity.
     *
     * @param path for the entity
     * @return call with attachments
     */
    @GET("index.php")
    @Headers({"Content-Type: application/json"})
    Call<List<TestRailAttachment>> getAttachments(@QueryName String path);

    /**
     * Get attachments for case.
     *
     * @param caseId is id of the case to get attachments for
     * @return call
     */
    default Call<List<TestRailAttachment>> getTestCaseAttachments(int caseId) {
        return getAttachments(getAttachmentsForCasePath(caseId));
    }

    /**
     * Bulk request.
     *
     * @param path       of the entity
     * @param parameters of the query
     * @return page with data
     */
    @GET("index.php")
    @Headers({"Content-Type: application/json"})
    Call<TestRailBulkResponse> getBulk(@QueryName String path, @QueryMap(encoded = true) Map<String, String> parameters);

    /**
     * Gets sections of a test suite by pages.
     *
     * @param project identifier
     * @param suite   identifier that belongs to the project
     * @param startAt offset to start from
     * @param limit   requested page size
     * @return call with paged elements
     */
    default Call<TestRailBulkResponse> getSections(int project, int suite, int startAt, int limit) {
        return getBulk(getSectionsPath(project), Map.of(SUITE_ID, Integer.toString(suite),
                LIMIT, Integer.toString(limit), OFFSET, Integer.toString(startAt)));
    }

    /**
     * Get sections of test project and suite.
     *
     * @param path       to sections listing
     * @param parameters of the query
     * @return list of sections
     */
    @GET("index.php")
    @Headers({"Content-Type: application/json"})
    Call<List<TestRailSection>> getSections(@QueryName String path, @QueryMap(encoded = true) Map<String, String> parameters);

    /**
     * Gets all sections of a test suite and project.
     *
     * @param project identifier where the suite belongs to
     * @param suite   identifier for a project
     * @return list of sections
     */
    default Call<List<TestRailSection>> getSections(Integer project, Integer suite) {
        return getSections(getSectionsPath(project), Map.of(SUITE_ID, suite.toString()));
    }

    /**
     * Gets case by path.
     *
     * @param path for the case
     * @return call for test case
     */
    @GET("index.php")
    @Headers({"Content-Type: application/json"})
    Call<TestRailCase> getCase(@QueryName String path);

    /**
     * Gets test case by identifier.
     *
     * @param id of the test case
     * @return test case call
     */
    default Call<TestRailCase> getCase(Integer id) {
        return getCase(String.format("/api/v2/get_case/%d", id));
    }

    /**
     * Gets cases of a test suite by pages.
     *
     * @param project     identifier
     * @param suite       identifier that belongs to the project
     * @param startAt     offset to start from
     * @param limit       requested page size
     * @param withDeleted if it's true cases that were deleted will be included to result
     * @return call with paged elements
     */
    default Call<TestRailBulkResponse> getCases(int project, int suite, int startAt, int limit, boolean withDeleted) {
        final Map<String, String> parameters = new HashMap<>();
        parameters.put(SUITE_ID, Integer.toString(suite));
        parameters.put(LIMIT, Integer.toString(limit));
        parameters.put(OFFSET, Integer.toString(startAt));
        if (withDeleted) {
            parameters.put("is_deleted", "1");
        }
        return getBulk(getCasesPath(project), parameters);
    }

    /**
     * Get cases of test project and suite.
     *
     * @param path       to cases listing
     * @param parameters of the query
     * @return list of cases
     */
    @GET("index.php")
    @Headers({"Content-Type: application/json"})
    Call<List<TestRailCase>> getCases(@QueryName String path, @QueryMap(encoded = true) Map<String, String> parameters);

    /**
     * Gets all cases of a test suite and project.
     *
     * @param project identifier where the suite belongs to
     * @param suite   identifier for a project
     * @return list of cases
     */
    default Call<List<TestRailCase>> getCases(Integer project, Integer suite) {
        return getCases(getCasesPath(project), Map.of(SUITE_ID, suite.toString()));
    }

    /**
     * Gets case attachments by pages.
     *
     * @param caseId  identifier
     * @param startAt offset to start from
     * @param limit   requested page size
     * @return call with paged elements
     */
    default Call<TestRailBulkResponse> getCaseAttachments(int caseId, int startAt, int limit) {
        final Map<String, String> parameters = new HashMap<>();
        parameters.put(LIMIT, Integer.toString(limit));
        parameters.put(OFFSET, Integer.toString(startAt));
        return getBulk(getAttachmentsForCasePath(caseId), parameters);
    }

    static String getAttachmentsForCasePath(int caseId) {
        return String.format("/api/v2/get_attachments_for_case/%d", caseId);
    }

    static String getCasesPath(int id) {
        return String.format("/api/v2/get_cases/%d", id);
    }

    static String getSectionsPath(int id) {
        return String.format("/api/v2/get_sections/%d", id);
    }

    /**
     * Gets a test rail project.
     *
     * @param path to a project
     * @return call for project object
     */
    @GET("index.php")
    @Headers({"Content-Type: application/json"})
    Call<TestRailProject> getProject(@QueryName String path);

    /**
     * Gets project.
     *
     * @param id project identifier
     * @return call for project object
     */
    default Call<TestRailProject> getProject(Integer id) {
        return getProject(String.format("/api/v2/get_project/%d", id));
    }

    /**
     * Gets test rail shared step.
     *
     * @param path to a shared step
     * @return call for shared step object
     */
    @GET("index.php")
    @Headers({"Content-Type: application/json"})
    Call<TestRailSharedStep> getSharedStep(@QueryName String path);

    /**
     * Gets shared step.
     *
     * @param id shared step identifier
     * @return call for shared step object
     */
    default Call<TestRailSharedStep> getSharedStep(Integer id) {
        return getSharedStep(String.format("/api/v2/get_shared_step/%d", id));
    }

    /**
     * Gets test rail user.
     *
     * @param path to a user
     * @return call for user entity
     */
    @GET("index.php")
    @Headers({"Content-Type: application/json"})
    Call<TestRailUser> getUser(@QueryName String path);

    /**
     * Gets user.
     *
     * @param id user identifier
     * @return call for user
     */
    default Call<TestRailUser> getUser(Integer id) {
        return getUser(String.format("/api/v2/get_user/%d", id));
    }

    /**
     * Gets test rail suite.
     *
     * @param path to a suite
     * @return call for suite entity
     */
    @GET("index.php")
    @Headers({"Content-Type: application/json"})
    Call<TestRailSuite> getSuite(@QueryName String path);

    /**
     * Gets test suite.
     *
     * @param id test suite identifier
     * @return call for test suite
     */
    default Call<TestRailSuite> getSuite(Integer id) {
        return getSuite(String.format("/api/v2/get_suite/%d", id));
    }

    /**
     * Gets test rail suites for a project.
     *
     * @param path of project listing
     * @return suite call
     */
    @GET("index.php")
    @Headers({"Content-Type: application/json"})
    Call<List<TestRailSuite>> getSuites(@QueryName String path);

    /**
     * Get all suites of a project.
     *
     * @param project identifier to list suites for
     * @return suite call
     */
    default Call<List<TestRailSuite>> getSuites(Integer project) {
        return getSuites(String.format("/api/v2/get_suites/%d", project));
    }
}
