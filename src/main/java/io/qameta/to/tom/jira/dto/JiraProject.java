/*
 * Project type with no declared properties, so its generated equals and hashCode treat every
 * instance as equal.
 */
package io.qameta.to.tom.jira.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@EqualsAndHashCode
@ToString
@Accessors(chain = true)
public class JiraProject implements Serializable {

    private static final long serialVersionUID = 1L;

}
