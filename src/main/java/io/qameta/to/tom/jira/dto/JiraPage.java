/*
 * Generic page wrapper whose items arrive in a list named values; the element type comes from the
 * caller's type argument.
 */
package io.qameta.to.tom.jira.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;

@Data
@EqualsAndHashCode
@ToString
@Accessors(chain = true)
public class JiraPage<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<T> values;

}
