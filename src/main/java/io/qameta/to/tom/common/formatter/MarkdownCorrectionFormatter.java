/*
 * Spaces out heading hashes: each "#" gets a trailing space, then adjacent spaced hashes are
 * re-merged, e.g. "##Title" becomes "# # Title", then "## Title".
 */
package io.qameta.to.tom.common.formatter;

public class MarkdownCorrectionFormatter implements Formatter {

    public static final String SHARP_SPACE = "# ";

    @Override
    public String format(final String from) {
        if (from == null) {
            return null;
        }
        String to = from.replaceAll("#", SHARP_SPACE);
        to = to.replaceAll("# #", "##");
        to = to.replaceAll("## #", "###");
        to = to.replaceAll("## ##", "####");
        to = to.replaceAll("#  ", "# ");
        return to;
    }
}
