/*
 * Runs Retrofit calls synchronously and returns their mapped bodies, turning every failure into a
 * MigrationConnectionException. The public overloads all meet in a single private worker. It can
 * optionally accept an empty body, or recover from a 401 by invoking a re-login callback and
 * retrying once. The retrofitError helpers build the failure message from the status code, status
 * text and error body.
 */
package io.qameta.to.tom.retrofit;

import io.qameta.to.tom.common.exception.MigrationConnectionException;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.net.ssl.SSLException;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Response;

public final class RetrofitUtils {

    private RetrofitUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * The body is discarded and may be null without failing.
     */
    public static <T> void doCallVoid(final Call<T> call) {
        doCall(call, Function.identity(), true);
    }

    public static <T> T doCall(final Call<T> call) {
        return doCall(call, Function.identity());
    }

    public static <T, R> R doCall(final Call<T> call, final Function<T, R> mapper) {
        return doCall(call, mapper, false);
    }

    private static <T, R> R doCall(final Call<T> call, final Function<T, R> mapper,
                                   final boolean allowEmptyResponse) {
        return doCall(call, mapper, allowEmptyResponse, null, null);
    }

    public static <T, D> T doCall(final Call<T> call, final Consumer<D> reLogin, final D api) {
        return doCall(call, Function.identity(), false, reLogin, api);
    }

    public static <T, R, D> R doCall(final Call<T> call, final Function<T, R> mapper,
                                     final Consumer<D> reLogin, final D api) {
        return doCall(call, mapper, false, reLogin, api);
    }

    /**
     * A successful response with a null body throws unless allowEmptyResponse is set. In that case
     * null is returned without calling the mapper.
     */
    private static <T, R, D> R doCall(final Call<T> call, final Function<T, R> mapper,
                                      final boolean allowEmptyResponse, final Consumer<D> reLogin, final D api) {
        try {
            final Response<T> response = call.execute();
            if (response.isSuccessful()) {
                final T body = response.body();
                if (Objects.isNull(body)) {
                    if (allowEmptyResponse) {
                        return null;
                    }
                    throw MigrationConnectionException.empty();
                }
                return mapper.apply(body);
            } else {
                // Re-login happens only when both the callback and its target are supplied. The
                // retry passes neither, so a second 401 is thrown instead of looping.
                if (response.code() == 401 && reLogin != null && api != null) {
                    reLogin.accept(api);
                    // an executed call cannot be executed again, so retry with a fresh copy
                    return doCall(call.clone(), mapper, allowEmptyResponse);
                }
                throw new MigrationConnectionException(retrofitError(response));
            }
        } catch (SSLException e) {
            throw new MigrationConnectionException("Invalid SSL certificate", e);
        } catch (MigrationConnectionException e) {
            throw e;
        } catch (Exception e) {
            // Anything else, including exceptions thrown by the mapper, is wrapped with the
            // request description.
            throw new MigrationConnectionException("exception during " + call.request(), e);
        }
    }

    public static String retrofitError(final Response<?> response) {
        return retrofitError(null, response);
    }

    /**
     * With method "GET", code 404, status "Not Found" and body "missing", the result is "Cannot
     * execute: GET request. Response code [404]: Not Found: missing". A blank method drops the
     * prefix.
     */
    public static String retrofitError(final String method, final Response<?> response) {
        final String statusMessage = response.message();
        final String message = getErrorBody(response.errorBody())
                .map(error -> String.format("%s: %s", statusMessage, error))
                .orElse(statusMessage);
        final String methodFailed = StringUtils.isBlank(method) ? "" : String.format("Cannot execute: %s request. ", method);
        return String.format("%sResponse code [%d]: %s", methodFailed, response.code(), message);
    }

    /**
     * Reading the body consumes it. A read failure yields empty, so the message falls back to the
     * status text alone.
     */
    private static Optional<String> getErrorBody(final ResponseBody body) {
        if (Objects.nonNull(body)) {
            try {
                return Optional.of(body.string());
            } catch (IOException e) {
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }
    }

}
