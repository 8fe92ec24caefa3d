/*
 * Retrofit call that fetches the account of the currently authenticated user.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.Account;

import retrofit2.Call;
import retrofit2.http.GET;

public interface AccountService {

    @GET("api/uaa/account/me")
    Call<Account> getAccount();
}
