/*
 * Empty serializable marker interface for text mark types.
 */
package io.qameta.to.tom.testops.dto.textmarkup.textmark;

import java.io.Serializable;

public interface TextMark extends Serializable {
}
