/*
 * Base class for typed API client factories. A subclass implements build and calls getRetrofit.
 * getRetrofit builds an OkHttp client from the config with minute-based timeouts, auth, extra
 * interceptors, optional request logging and optional trust-all TLS. It then wraps that client in
 * Retrofit with a scalar converter and a JSON-or-XML converter. The protected hooks let a subclass
 * replace one step, such as the base client, the interceptor list, the auth choice or the mappers,
 * and keep the rest.
 */
package io.qameta.to.tom.retrofit;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import io.qameta.to.tom.common.configuration.IntegrationConfig;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public abstract class ClientBuilder<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientBuilder.class);

    public abstract T build(IntegrationConfig config);

    protected Retrofit getRetrofit(final IntegrationConfig config) {
        // Timeouts are applied on top of whatever builder getClientBuilder returns, so a subclass
        // override cannot keep its own timeout values.
        final OkHttpClient.Builder builder = getClientBuilder(config)
                .connectTimeout(config.getConnectTimeoutInMin(), TimeUnit.MINUTES)
                .writeTimeout(config.getWriteTimeoutInMin(), TimeUnit.MINUTES)
                .readTimeout(config.getReadTimeoutInMin(), TimeUnit.MINUTES);
        // OkHttp runs application interceptors in the order they were added: auth, then the
        // subclass interceptors, then the logger. So the logger sees the headers added by the
        // earlier interceptors.
        getAuthInterceptor(config).ifPresent(builder::addInterceptor);
        getInterceptors().forEach(builder::addInterceptor);

        if (config.isRequestLog()) {
            final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // BODY logs headers and bodies, and BASIC logs only the request and response lines.
            // The body flag has no effect unless request logging is on.
            logging.setLevel(config.isRequestBodyLog() ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC);
            // Credential and session header values are masked in the log output but are still
            // sent.
            logging.redactHeader("Authorization");
            logging.redactHeader("Cookie");
            builder.addInterceptor(logging);
        }
        // Comparing with Boolean.TRUE treats a null setting as false, so only an explicit true
        // switches off verification.
        if (Boolean.TRUE.equals(config.getSslTrustAll())) {
            try {
                final X509TrustManager trustManager = new NonValidatingTrustManager();

                final SSLContext ctx = SSLContext.getInstance("TLS");
                // Null key managers and a null random source make the JDK use its defaults, so
                // only trust checking is replaced.
                ctx.init(null, new TrustManager[]{trustManager}, null);

                final SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
                builder.sslSocketFactory(sslSocketFactory, trustManager);
                // The hostname check is also switched off, so a certificate for any host is
                // accepted.
                builder.hostnameVerifier((hostname, session) -> true);
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                // On failure the builder keeps OkHttp's default TLS settings and the client is
                // still built.
                LOGGER.warn("Could not create ssl context", e);
            }
        }

        final OkHttpClient client = builder.build();
        final Converter.Factory factory = createConvertFactory();

        // Retrofit asks converters in the order they were registered, so String and primitive
        // bodies go to the scalars converter before the JSON-or-XML factory.
        return new Retrofit.Builder()
                .baseUrl(addSlashIfMissing(config.getEndpoint()))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(factory)
                .client(client)
                .build();
    }

    /**
     * The default base client keeps cookies in a DefaultCookieJar, which lets a session cookie
     * from one response be sent with later calls.
     */
    protected OkHttpClient.Builder getClientBuilder(IntegrationConfig config) {
        return new OkHttpClient.Builder().cookieJar(new DefaultCookieJar());
    }

    protected List<Interceptor> getInterceptors() {
        return Collections.emptyList();
    }

    /**
     * Uses the same precedence as AuthInterceptorUtils: secret, then token, then username.
     * Override it to use a different scheme or to turn auth off.
     */
    protected Optional<AuthInterceptor> getAuthInterceptor(final IntegrationConfig config) {
        if (StringUtils.isNotBlank(config.getSecretAuth())) {
            return Optional.of(new SecretAuthInterceptor(config.getSecretAuth()));
        }
        if (StringUtils.isNotBlank(config.getToken())) {
            return Optional.of(new TokenAuthInterceptor(config.getToken()));
        }
        if (StringUtils.isNotBlank(config.getUsername())) {
            return Optional.of(new BasicAuthInterceptor(config.getUsername(), config.getPassword()));
        }
        return Optional.empty();
    }

    /**
     * Unknown JSON fields are ignored, so a response with extra properties still deserializes.
     */
    protected ObjectMapper createObjectMapper() {
        return new ObjectMapper()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    protected ObjectMapper createXmlMapper() {
        return new XmlMapper()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    /**
     * Both mappers are created fresh on each call, so overrides of createObjectMapper and
     * createXmlMapper are picked up here.
     */
    private Converter.Factory createConvertFactory() {
        final Converter.Factory json = JacksonConverterFactory.create(createObjectMapper());
        final Converter.Factory xml = JacksonConverterFactory.create(createXmlMapper());
        return new JsonOrXmlConverterFactory(json, xml);
    }

    private static String addSlashIfMissing(final String endpoint) {
        return endpoint.endsWith("/") ? endpoint : endpoint + "/";
    }

}
