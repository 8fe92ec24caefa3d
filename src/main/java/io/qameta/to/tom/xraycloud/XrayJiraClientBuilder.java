/*
 * Creates a Retrofit proxy of XrayCloudJiraClient from the Retrofit instance that
 * ClientBuilder.getRetrofit sets up for the given IntegrationConfig.
 */
package io.qameta.to.tom.xraycloud;

import io.qameta.to.tom.common.configuration.IntegrationConfig;
import io.qameta.to.tom.retrofit.ClientBuilder;

public class XrayJiraClientBuilder extends ClientBuilder<XrayCloudJiraClient> {

    @Override
    public XrayCloudJiraClient build(final IntegrationConfig config) {
        return getRetrofit(config).create(XrayCloudJiraClient.class);
    }
}
