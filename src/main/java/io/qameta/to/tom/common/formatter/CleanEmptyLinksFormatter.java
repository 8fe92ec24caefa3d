/*
 * Removes empty HTML anchors that carry only a name attribute, such as <a name="top"></a>; null is
 * returned unchanged.
 */
package io.qameta.to.tom.common.formatter;

public class CleanEmptyLinksFormatter implements Formatter {

    private static final String EMPTY_LINKS_REGEX = "<a name=\"[^\"]*\"></a>";

    @Override
    public String format(final String from) {
        if (from == null) {
            return null;
        }
        return from.replaceAll(EMPTY_LINKS_REGEX, "");
    }

}
