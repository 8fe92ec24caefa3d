/*
 * Declares the Jira REST endpoints used by the migration as Retrofit calls. Each method returns an
 * unexecuted Call that the caller runs. The relative paths resolve against the base endpoint set
 * when the client is built.
 */
package io.qameta.to.tom.jira;

import io.qameta.to.tom.jira.dto.JiraChangelog;
import io.qameta.to.tom.jira.dto.JiraComments;
import io.qameta.to.tom.jira.dto.JiraIssue;
import io.qameta.to.tom.jira.dto.JiraIssueField;
import io.qameta.to.tom.jira.dto.JiraIssueSuggest;
import io.qameta.to.tom.jira.dto.JiraPage;
import io.qameta.to.tom.jira.dto.JiraSession;
import io.qameta.to.tom.jira.dto.WikiMarkupText;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface JiraClient {

    /**
     * Uses the v3 JQL search, which pages by an opaque nextPageToken rather than an offset.
     * Retrofit drops a null token from the query, which asks for the first page.
     */
    @GET("rest/api/3/search/jql")
    Call<JiraIssueSuggest> getIssueSuggest(@Query("jql") String jql,
                                           @Query("fields") String fields,
                                           @Query("nextPageToken") String nextPageToken,
                                           @Query("maxResults") int maxResults);

    /**
     * Returns the current authenticated session, so a successful call shows that the credentials
     * and endpoint work.
     */
    @GET("rest/auth/latest/session")
    Call<JiraSession> getSession();


    /**
     * Get issue by key.
     *
     * @param issueKey issue key
     * @return jira issue
     */
    @GET("rest/api/2/issue/{issueKey}")
    Call<JiraIssue> getIssue(@Path("issueKey") String issueKey);

    /**
     * Same route as the key overload, since the path segment takes either form; Java picks this
     * overload when the argument is a Long.
     */
    @GET("rest/api/2/issue/{issueId}")
    Call<JiraIssue> getIssue(@Path("issueId") Long issueId);

    /**
     * Sends the markup in the request body and hands back the raw response body, which the caller
     * must close.
     */
    @POST("rest/api/1.0/render")
    Call<ResponseBody> wikiMarkupToHtml(@Body WikiMarkupText wikiMarkupText);

    /**
     * Streams the attachment bytes unparsed; both the id and the file name are part of the path.
     */
    @GET("secure/attachment/{id}/{name}")
    Call<ResponseBody> getAttachmentContent(@Path("id") String id,
                                            @Path("name") String name);

    @GET("rest/api/2/issue/{issueKey}/comment")
    Call<JiraComments> getIssueComments(@Path("issueKey") String issueKey);

    @GET("rest/api/2/issue/{issueKey}/changelog")
    Call<JiraChangelog> getIssueChangelog(@Path("issueKey") String issueKey);

    /**
     * The maxResults of 100 is fixed in the path template, so each call returns one page of at
     * most 100 fields.
     */
    @GET("rest/api/2/issue/createmeta/{projectKey}/issuetypes/{issueTypeId}?maxResults=100")
    Call<JiraPage<JiraIssueField>> getIssueFields(@Path("projectKey") String projectKey,
                                                  @Path("issueTypeId") String issueTypeId);
}
