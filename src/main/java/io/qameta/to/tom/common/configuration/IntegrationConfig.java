/*
 * Connection settings for one remote integration: endpoint, credential fields and HTTP client
 * options.
 */
package io.qameta.to.tom.common.configuration;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class IntegrationConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String endpoint;
    private String token;
    private String username;
    private String password;
    private String secretAuth;
    private String clientId;
    private String clientSecret;
    /**
     * Boxed, so it stays null when unset, unlike the primitive log flags that default to false.
     */
    private Boolean sslTrustAll;
    private boolean requestLog;
    private boolean requestBodyLog;
    /**
     * Timeout defaults in minutes: connect 1, write 5, read 10.
     */
    private long connectTimeoutInMin = 1;
    private long writeTimeoutInMin = 5;
    private long readTimeoutInMin = 10;

}
