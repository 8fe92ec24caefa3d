/*
 * Fluent builder that holds the connection, auth, logging, TLS and mapping settings in mutable
 * fields and turns them into a Retrofit instance when built is called. built makes the OkHttp
 * client first, then the JSON-or-XML converter factory, then the Retrofit object. An
 * IllegalArgumentException raised on the way, such as Retrofit rejecting the base URL, comes out
 * as MigrationException. The setters for the cookie jar, timeouts and mappers ignore null and keep
 * the defaults, while the auth and call adapter setters accept null to clear them.
 */
package io.qameta.to.tom.retrofit;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import io.qameta.to.tom.common.exception.MigrationException;
import io.qameta.to.tom.util.UrlUtils;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public final class RetrofitBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(RetrofitBuilder.class);

    /**
     * Extra interceptors are kept in the order they were passed. withInterceptors appends to this
     * list, so repeated calls add to it instead of replacing it.
     */
    private final List<Interceptor> interceptors = new ArrayList<>();
    private String endpoint;
    private CookieJar cookieJar = new DefaultCookieJar();
    /**
     * The defaults are 1 minute to connect, 5 minutes to write and 10 minutes to read.
     */
    private Duration connectTimeout = Duration.ofMinutes(1);
    private Duration writeTimeout = Duration.ofMinutes(5);
    private Duration readTimeout = Duration.ofMinutes(10);
    private AuthInterceptor authInterceptor;
    private boolean useLogger;
    private boolean useBodyLogger;
    private boolean sslTrustAll;
    private ObjectMapper jsonMapper = defaultJsonMapper();
    private ObjectMapper xmlMapper = defaultXmlMapper();
    private CallAdapter.Factory callAdapterFactory;

    /**
     * The endpoint is normalised through UrlUtils.addSlashIfMissing when it is set, and built
     * passes it to Retrofit unchanged.
     */
    public RetrofitBuilder withEndpoint(final String endpoint) {
        this.endpoint = UrlUtils.addSlashIfMissing(endpoint);
        return this;
    }

    public RetrofitBuilder withEndpoint(final String endpoint,
                                        final String defaultEndpoint) {
        this.endpoint = UrlUtils.addSlashIfMissing(StringUtils.isNotBlank(endpoint)
                ? endpoint
                : defaultEndpoint);
        return this;
    }

    /**
     * A null jar is ignored, so the current jar stays, which is a DefaultCookieJar unless it was
     * replaced.
     */
    public RetrofitBuilder withCookieJar(final CookieJar cookieJar) {
        if (cookieJar != null) {
            this.cookieJar = cookieJar;
        }
        return this;
    }

    /**
     * A null value keeps the previous timeout, and the write and read setters follow the same
     * rule.
     */
    public RetrofitBuilder withConnectTimeout(final Duration connectTimeout) {
        if (connectTimeout != null) {
            this.connectTimeout = connectTimeout;
        }
        return this;
    }

    public RetrofitBuilder withWriteTimeout(final Duration writeTimeout) {
        if (writeTimeout != null) {
            this.writeTimeout = writeTimeout;
        }
        return this;
    }

    public RetrofitBuilder withReadTimeout(final Duration readTimeout) {
        if (readTimeout != null) {
            this.readTimeout = readTimeout;
        }
        return this;
    }

    /**
     * Replaces any earlier auth interceptor, and null removes auth.
     */
    public RetrofitBuilder withAuthInterceptor(final AuthInterceptor authInterceptor) {
        this.authInterceptor = authInterceptor;
        return this;
    }

    /**
     * A null varargs array adds nothing. Otherwise each interceptor is appended after any that
     * were added earlier.
     */
    public RetrofitBuilder withInterceptors(final Interceptor... interceptors) {
        Optional.ofNullable(interceptors)
                .stream()
                .flatMap(Arrays::stream)
                .forEach(this.interceptors::add);
        return this;
    }

    public RetrofitBuilder withLogger() {
        this.useLogger = true;
        return this;
    }

    /**
     * Also turns on the logger itself, so withLogger does not need to be called first.
     */
    public RetrofitBuilder withBodyLogger() {
        this.useLogger = true;
        this.useBodyLogger = true;
        return this;
    }

    /**
     * Null and false both keep normal certificate and hostname checks.
     */
    public RetrofitBuilder withSslTrustAll(final Boolean sslTrustAll) {
        this.sslTrustAll = Boolean.TRUE.equals(sslTrustAll);
        return this;
    }

    /**
     * A null mapper keeps the current one, and withXmlMapper follows the same rule.
     */
    public RetrofitBuilder withJsonMapper(final ObjectMapper objectMapper) {
        if (objectMapper != null) {
            this.jsonMapper = objectMapper;
        }
        return this;
    }

    public RetrofitBuilder withXmlMapper(final ObjectMapper objectMapper) {
        if (objectMapper != null) {
            this.xmlMapper = objectMapper;
        }
        return this;
    }

    /**
     * With null, Retrofit uses only its built-in call adapters.
     */
    public RetrofitBuilder withCallAdapterFactory(final CallAdapter.Factory callAdapterFactory) {
        this.callAdapterFactory = callAdapterFactory;
        return this;
    }

    /**
     * The scalars converter is registered before the JSON-or-XML factory, so Retrofit gives String
     * and primitive bodies to it first.
     */
    public Retrofit built() {
        try {
            final OkHttpClient client = buildOkHttpClient();
            final Converter.Factory factory = buildConvertFactory();

            final Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl(endpoint)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(factory)
                    .client(client);
            Optional.ofNullable(callAdapterFactory).ifPresent(builder::addCallAdapterFactory);
            return builder.build();
        } catch (IllegalArgumentException e) {
            // The original exception is kept as the cause, so the real parse error stays visible.
            throw new MigrationException("Incorrect endpoint", e);
        }
    }

    /**
     * OkHttp runs application interceptors in the order they were added: auth, then the extra
     * interceptors, then the logger. So the logger records the headers the earlier interceptors
     * added, with the Authorization and Cookie values masked.
     */
    private OkHttpClient buildOkHttpClient() {
        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout)
                .writeTimeout(writeTimeout)
                .readTimeout(readTimeout);

        Optional.ofNullable(cookieJar).ifPresent(clientBuilder::cookieJar);
        Optional.ofNullable(authInterceptor).ifPresent(clientBuilder::addInterceptor);
        Optional.of(interceptors)
                .stream()
                .flatMap(Collection::stream)
                .forEach(clientBuilder::addInterceptor);

        if (useLogger) {
            final var logging = new HttpLoggingInterceptor();
            logging.setLevel(useBodyLogger
                    ? HttpLoggingInterceptor.Level.BODY
                    : HttpLoggingInterceptor.Level.BASIC);
            logging.redactHeader("Authorization");
            logging.redactHeader("Cookie");
            clientBuilder.addInterceptor(logging);
        }

        // Trust-all mode installs NonValidatingTrustManager and accepts every host name. If the
        // TLS context cannot be created, a warning is logged and the default verification stays.
        if (sslTrustAll) {
            try {
                final X509TrustManager trustManager = new NonValidatingTrustManager();

                final SSLContext ctx = SSLContext.getInstance("TLS");
                // Null key managers and a null random source make the JDK use its defaults, so
                // only the trust manager changes.
                ctx.init(null, new TrustManager[]{trustManager}, null);

                final SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
                clientBuilder.sslSocketFactory(sslSocketFactory, trustManager);
                clientBuilder.hostnameVerifier((hostname, session) -> true);
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                LOGGER.warn("Could not create ssl context", e);
            }
        }

        return clientBuilder.build();
    }

    private Converter.Factory buildConvertFactory() {
        final Converter.Factory json = JacksonConverterFactory.create(jsonMapper);
        final Converter.Factory xml = JacksonConverterFactory.create(xmlMapper);
        return new JsonOrXmlConverterFactory(json, xml);
    }

    /**
     * Ignores unknown fields when reading and leaves out null fields when writing, so request
     * bodies carry only the properties that are set.
     */
    private static ObjectMapper defaultJsonMapper() {
        return new ObjectMapper()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * Only the unknown-property check is relaxed here, and null inclusion is left at Jackson's
     * default, unlike in the JSON mapper.
     */
    private static ObjectMapper defaultXmlMapper() {
        return new XmlMapper()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

}
