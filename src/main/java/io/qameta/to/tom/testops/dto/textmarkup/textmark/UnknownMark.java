/*
 * Holds no data, so Jackson discards every JSON property it is given instead of failing, and
 * Lombok's equals makes all instances equal.
 */
package io.qameta.to.tom.testops.dto.textmarkup.textmark;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnknownMark implements TextMark {
    private static final long serialVersionUID = 1L;
}
