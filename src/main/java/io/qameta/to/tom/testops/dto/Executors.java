/*
 * Holds string identifiers for CI executors and local runs as constants, in a class that cannot be
 * instantiated.
 */
package io.qameta.to.tom.testops.dto;

public final class Executors {

    public static final String JENKINS = "jenkins";

    public static final String TEAMCITY = "teamcity";

    public static final String BAMBOO = "bamboo";

    public static final String TRAVIS = "travis";

    public static final String CIRCLE_CI = "circle-ci";

    public static final String LOCAL = "local";

    /**
     * Throwing here, not just being private, also stops instantiation through reflection.
     */
    private Executors() {
        throw new IllegalStateException("Do not instance");
    }
}
