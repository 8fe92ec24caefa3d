/*
 * Bean whose results field carries a list of XrayCloudTest entries; the list stays null until set.
 */
package io.qameta.to.tom.xraycloud.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class XrayCloudTestPreconditions implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<XrayCloudTest> results;
}
