/*
 * Retrofit interface for the endpoints under api/rs/comment: add a comment, delete one by id, and
 * page through a test case's comments. Each method returns a Call that sends nothing until
 * executed or enqueued.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.Comment;
import io.qameta.to.tom.testops.dto.Page;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CommentService {

    @POST("api/rs/comment")
    Call<Comment> addComment(@Body Comment comment);

    @DELETE("api/rs/comment/{id}")
    Call<ResponseBody> deleteComment(@Path("id") Long commentId);

    /**
     * Retrofit leaves out a null testCaseId, while the int page and size are always sent.
     */
    @GET("api/rs/comment")
    Call<Page<Comment>> findComments(@Query("testCaseId") Long testCaseId,
                                     @Query("page") int page,
                                     @Query("size") int size);

}
