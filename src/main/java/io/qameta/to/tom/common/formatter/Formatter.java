/*
 * A single text transformation; shown implementations return null for null input.
 */
package io.qameta.to.tom.common.formatter;

public interface Formatter {

    String format(String from);

}
