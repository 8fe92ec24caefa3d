/*
 * Retrofit calls that walk a launch's test result tree one page at a time. getGroups returns the
 * groups under a path and getLeafs returns the leaves there. Each takes an optional pre-encoded
 * search, with a convenience overload that leaves the search out.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.Page;
import io.qameta.to.tom.testops.dto.TestResultTreeGroup;
import io.qameta.to.tom.testops.dto.TestResultTreeLeaf;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TestResultTreeService {

    /**
     * Each path element becomes a repeated path parameter. For example, getGroups(1L, 2L,
     * List.of(3L, 7L), null, 0, 20) requests
     * api/rs/testresulttree/group?launchId=1&treeId=2&path=3&path=7&page=0&size=20. The search is
     * sent without URL encoding, so the caller must encode reserved characters first.
     */
    @GET("api/rs/testresulttree/group")
    Call<Page<TestResultTreeGroup>> getGroups(@Query("launchId") Long launchId,
                                              @Query("treeId") Long treeId,
                                              @Query("path") List<Long> path,
                                              @Query(value = "search", encoded = true) String search,
                                              @Query("page") int page,
                                              @Query("size") int size);

    /**
     * Retrofit runs this default method as ordinary code rather than building a request from its
     * annotations. It delegates with a null search, which the query then omits.
     */
    default Call<Page<TestResultTreeGroup>> getGroups(@Query("launchId") Long launchId,
                                                      @Query("treeId") Long treeId,
                                                      @Query("path") List<Long> path,
                                                      @Query("page") int page,
                                                      @Query("size") int size) {
        return getGroups(launchId, treeId, path, null, page, size);
    }

    @GET("api/rs/testresulttree/leaf")
    Call<Page<TestResultTreeLeaf>> getLeafs(@Query("launchId") Long launchId,
                                            @Query("treeId") Long treeId,
                                            @Query("path") List<Long> path,
                                            @Query(value = "search", encoded = true) String search,
                                            @Query("page") int page,
                                            @Query("size") int size);

    /**
     * Delegates in the same way for leaves, so the request carries no search parameter.
     */
    default Call<Page<TestResultTreeLeaf>> getLeafs(@Query("launchId") Long launchId,
                                                    @Query("treeId") Long treeId,
                                                    @Query("path") List<Long> path,
                                                    @Query("page") int page,
                                                    @Query("size") int size) {
        return getLeafs(launchId, treeId, path, null, page, size);
    }
}
