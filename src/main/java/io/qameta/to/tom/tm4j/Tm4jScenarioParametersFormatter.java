/*
 * Substitutes scenario parameter values into step text: each "{key}" is replaced by its value, so
 * with user=admin the text "log in as {user}" becomes "log in as admin".
 */
package io.qameta.to.tom.tm4j;

import io.qameta.to.tom.common.exception.MigrationException;
import io.qameta.to.tom.common.formatter.Formatter;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.apache.commons.collections4.MapUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isBlank;

public class Tm4jScenarioParametersFormatter implements Formatter {

    private final Map<String, String> parameters;

    @Override
    public String format(final String value) {
        if (value == null) {
            return null;
        }
        try {
            return formatUnsafe(value);
        } catch (Exception e) {
            // Failures are rethrown as MigrationException; null input comes back as null.
            throw new MigrationException("Cannot format attachment", e);
        }
    }

    private String formatUnsafe(String value) {
        if (isEmpty(parameters) || isBlank(value)) {
            return value;
        }
        String formatted = value;
        // Quoting makes regex characters in keys match literally and copies "$" or "\" in values
        // as is. Whether a value that contains another "{key}" gets replaced depends on map
        // iteration order.
        for (var entry : this.parameters.entrySet()) {
            formatted = formatted.replaceAll(String.format("\\{%s\\}", Pattern.quote(entry.getKey())),
                    Matcher.quoteReplacement(entry.getValue()));
        }
        return formatted;
    }

    public Tm4jScenarioParametersFormatter(Map<String, String> parameters) {
        this.parameters = parameters;
    }
}
