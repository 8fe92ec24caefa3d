/*
 * Runs formatters in the order they were added, each taking the previous one's output, so calls to
 * add set the final result.
 */
package io.qameta.to.tom.common.formatter;

import java.util.ArrayList;
import java.util.List;

public class FormattersChain implements Formatter {

    private final List<Formatter> formatters;

    public FormattersChain() {
        this.formatters = new ArrayList<>();
    }

    public void add(final Formatter formatter) {
        formatters.add(formatter);
    }

    @Override
    public String format(final String value) {
        // A null input returns null without calling any formatter; with none added, the value
        // comes back unchanged.
        if (value == null) {
            return null;
        }
        String result = value;
        for (Formatter formatter : formatters) {
            result = formatter.format(result);
        }
        return result;
    }
}
