/*
 * Removes literal <code> and </code> tags from text and keeps the content between them; null
 * returns null.
 */
package io.qameta.to.tom.common.formatter;

public class MarkdownCodeCleaningFormatter implements Formatter {

    @Override
    public String format(final String from) {
        if (from == null) {
            return null;
        }
        // replaceAll takes a regex, but these tags contain no special characters, so they match
        // literally.
        String to = from.replaceAll("<code>", "");
        to = to.replaceAll("</code>", "");
        return to;
    }
}
