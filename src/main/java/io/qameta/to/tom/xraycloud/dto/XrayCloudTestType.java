/*
 * Bean with no fields, so Lombok's equals counts any two instances as equal.
 */
package io.qameta.to.tom.xraycloud.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class XrayCloudTestType implements Serializable {

    private static final long serialVersionUID = 1L;
}
