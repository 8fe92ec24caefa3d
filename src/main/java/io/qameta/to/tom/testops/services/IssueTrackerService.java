/*
 * Retrofit client that lists all issue trackers or fetches one by id; a null id fails path
 * substitution.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.IssueTracker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface IssueTrackerService {

    @GET("api/rs/issuetracker")
    Call<List<IssueTracker>> findAll();

    @GET("api/rs/issuetracker/{id}")
    Call<IssueTracker> findById(@Path("id") Long id);
}
