/*
 * Converts between HTML and Markdown with flexmark, using one shared option set that enables
 * tables, renders soft line breaks as <br /> and suppresses raw HTML. A new parser, renderer or
 * converter is built for each conversion.
 */
package io.qameta.to.tom.util;

import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.html2md.converter.FlexmarkHtmlConverter;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.util.Collections;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public final class MarkdownUtils {

    /**
     * Every builder below reads this set, so changing it changes all later conversions.
     */
    private static final MutableDataSet OPTIONS = new MutableDataSet()
            .set(HtmlRenderer.SOFT_BREAK, "<br />\n")
            .set(HtmlRenderer.SUPPRESS_HTML, true)
            .set(Parser.EXTENSIONS, Collections.singletonList(TablesExtension.create()));

    private MarkdownUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static String htmlToMarkdown(final String html) {
        // Blank input, including whitespace-only input, yields null rather than an empty Markdown
        // string.
        if (StringUtils.isBlank(html)) {
            return null;
        }
        return FlexmarkHtmlConverter.builder(OPTIONS).build().convert(html);
    }

    public static Parser createParser() {
        return Parser.builder(OPTIONS).build();
    }

    public static HtmlRenderer createHtmlRenderer() {
        return HtmlRenderer.builder(OPTIONS).build();
    }

    public static String mdToHtml(final String md) {
        // Only null returns null; an empty string is still parsed and rendered.
        if (Objects.isNull(md)) {
            return null;
        }
        // Parses and then renders; both are built on each call, so no instance is shared between
        // calls.
        return createHtmlRenderer().render(createParser().parse(md));
    }
}
