/*
 * Client id and secret pair whose JSON names are client_id and client_secret through
 * @JsonProperty, while the Java fields stay camel case; setters chain.
 */
package io.qameta.to.tom.xraycloud.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class XrayCloudAuthCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("client_id")
    private String clientId;

    @JsonProperty("client_secret")
    private String clientSecret;
}
