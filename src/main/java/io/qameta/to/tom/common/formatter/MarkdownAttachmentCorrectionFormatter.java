/*
 * Unescapes image-link brackets, turning "!\[\](" into "![](" with a literal, non-regex replace;
 * null passes through.
 */
package io.qameta.to.tom.common.formatter;

public class MarkdownAttachmentCorrectionFormatter implements Formatter {

    @Override
    public String format(final String from) {
        if (from == null) {
            return null;
        }
        return from.replace("!\\[\\](", "![](");
    }

}
