/*
 * X509 trust manager whose checks return without inspecting the chain, so every client and server
 * certificate is accepted; it reports no accepted issuers.
 */
package io.qameta.to.tom.retrofit;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class NonValidatingTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
        // trust all
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
        // trust all
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

}
