/*
 * Empty marker interface; implementing it adds no methods.
 */
package io.qameta.to.tom.testops.audit;

public interface Diff {
}
