/*
 * Prepares step text for scenarios. handleBody removes every match of
 * AttachmentUtils.ATTACHMENT_PATTERN, turns CRLF into LF and strips surrounding whitespace.
 * convertEr wraps non-blank text in an expected-result step and gives null otherwise, and
 * getUntitledStep gives a new placeholder body step on each call.
 */
package io.qameta.to.tom.util;

import io.qameta.to.tom.testops.dto.scenario.BodyStep;
import io.qameta.to.tom.testops.dto.scenario.ExpectedBodyStep;
import io.qameta.to.tom.testops.dto.scenario.ScenarioStep;

import org.apache.commons.lang3.StringUtils;

public final class ScenarioConverterUtils {

    private static final String UNTITLED_STEP = "Untitled step";

    private ScenarioConverterUtils() {
    }

    public static String handleBody(final String text) {
        return handleBody(text, "");
    }

    public static String handleBody(final String text, final String defaultBody) {
        final String body = StringUtils.strip(StringUtils.defaultString(text)
                .replaceAll(AttachmentUtils.ATTACHMENT_PATTERN, "")
                .replace("\r\n", "\n"));
        // Null, blank or attachment-only text gives defaultBody, which the one-argument form sets
        // to an empty string.
        return StringUtils.isBlank(body) ? defaultBody : body;
    }

    public static ScenarioStep convertEr(final String expected) {
        return StringUtils.isBlank(expected) ? null : new ExpectedBodyStep().setBody(expected);
    }

    public static BodyStep getUntitledStep() {
        return new BodyStep().setBody(UNTITLED_STEP);
    }
}
