/*
 * Holds the data part of an Xray GraphQL response, mapping the getStatuses, getTest and getTestSet
 * results onto fields. Lombok generates the accessors, and its setters chain by returning this.
 */
package io.qameta.to.tom.xraycloud.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class XrayGraphQlData implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("getStatuses")
    private List<XrayCloudStatus> statuses;

    @JsonProperty("getTest")
    private XrayCloudTest test;

    @JsonProperty("getTestSet")
    private XrayCloudTestSet testSet;
}
