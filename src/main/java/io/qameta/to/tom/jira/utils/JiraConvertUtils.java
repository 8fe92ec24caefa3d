/*
 * Static helpers that flatten Jira paged results into lists and turn issue field values into the
 * shapes Jira accepts when writing. Both writers call one shared converter, which handles strings,
 * numbers, options, versions, components and issue links. Only when that converter returns null do
 * they apply their own user format, `name` for Jira Server and `id` for Jira Cloud, and otherwise
 * pass the value through unchanged.
 */
package io.qameta.to.tom.jira.utils;

import io.qameta.to.tom.jira.dto.JiraCustomFieldType;
import io.qameta.to.tom.jira.dto.JiraFieldSchema;
import io.qameta.to.tom.jira.dto.JiraFieldTypes;
import io.qameta.to.tom.jira.dto.JiraIssueField;
import io.qameta.to.tom.jira.dto.JiraPage;
import io.qameta.to.tom.jira.dto.JiraProject;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class JiraConvertUtils {

    private static final Predicate<JiraProject> ALWAYS_TRUE_PROJECT_FILTER = p -> true;

    private JiraConvertUtils() {
        throw new IllegalStateException("do not instance");
    }

    /**
     * Returns the page's values as they are, through an identity mapping.
     */
    public static <T extends Serializable> List<T> extractPage(final JiraPage<T> paged) {
        return extractPage(paged, Function.identity());
    }

    /**
     * A null page gives an empty list through the empty Optional stream. The mapping is applied to
     * the whole values list before it is flattened, so it may filter or reorder as well as
     * convert.
     */
    public static <T extends Serializable, R> List<R> extractPage(final JiraPage<T> paged, final Function<List<T>, List<R>> mapping) {
        return Optional.ofNullable(paged).stream()
                .map(JiraPage::getValues)
                .map(mapping)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Jira Server form: user fields are wrapped as {"name": value}.
     */
    public static Object convertToJiraValue(final JiraIssueField field, final Object value) {
        final JiraFieldSchema schema = field.getSchema();
        final Object maybeValue = convertToCommonJiraValue(schema, value);
        // A null from the shared converter, including an option map that has no "value" key, falls
        // through to the user check and then to the raw value.
        if (Objects.nonNull(maybeValue)) {
            return maybeValue;
        }
        if (JiraFieldTypes.USER.equals(schema.getType())) {
            return Map.of("name", value);
        }
        return value;
    }

    /**
     * Jira Cloud form: user fields are wrapped as {"id": value}, not by name.
     */
    public static Object convertToJiraCloudValue(final JiraIssueField field, final Object value) {
        final JiraFieldSchema schema = field.getSchema();
        final Object maybeValue = convertToCommonJiraValue(schema, value);
        if (Objects.nonNull(maybeValue)) {
            return maybeValue;
        }
        if (JiraFieldTypes.USER.equals(schema.getType())) {
            return Map.of("id", value);
        }
        return value;
    }

    // Returns null when the field type needs a server- or cloud-specific conversion
    private static Object convertToCommonJiraValue(JiraFieldSchema schema, Object value) {
        // Objects.toString turns a null value into the text "null".
        if (JiraFieldTypes.STRING.equals(schema.getType())) {
            return Objects.toString(value);
        }

        // "12.5" becomes 12.5 and Integer 3 becomes 3.0. Any value that is neither a String nor a
        // Number throws ClassCastException.
        if (JiraFieldTypes.NUMBER.equals(schema.getType()) || isFloat(schema)) {
            return value instanceof String
                    ? Double.parseDouble((String) value)
                    : ((Number) value).doubleValue();
        }

        // Single-choice fields arrive as option maps, so {"value": "High"} yields "High". Option
        // arrays that are multi-checkbox or multi-select are excluded here so the next branch
        // handles them as lists.
        if (JiraFieldTypes.PRIORITY.equals(schema.getType())
                || (isArrayOfOptions(schema) && !isMultiCheckbox(schema) && !isMultiSelect(schema))
                || isSelect(schema) || isRadiobuttons(schema)) {
            return ((Map<String, Object>) value).get("value");
        }

        // Because && binds tighter than ||, the ARRAY type check applies only to components.
        // Versions and fix versions match on the system name alone.
        if (JiraFieldTypes.VERSIONS.equals(schema.getSystem())
                || JiraFieldTypes.FIX_VERSIONS.equals(schema.getSystem())
                || JiraFieldTypes.COMPONENTS.equals(schema.getSystem()) && JiraFieldTypes.ARRAY.equals(schema.getType())
                || isMultiCheckbox(schema)
                || isMultiSelect(schema)) {
            // [{"value": "a"}, {"value": "b"}] becomes ["a", "b"], and a single map becomes its
            // own "value".
            return value instanceof Collection<?>
                    ? ((Collection<Map<String, Object>>) value).stream().map(x -> x.get("value")).toList()
                    : ((Map<String, Object>) value).get("value");
        }

        if (JiraFieldTypes.ISSUE_LINK.equals(schema.getType())) {
            // An issue link is reduced to the linked issue's key.
            return ((Map<String, Object>) value).get("key");
        }
        return null;
    }

    private static boolean isFloat(JiraFieldSchema schema) {
        return JiraCustomFieldType.FLOAT.equals(schema.getCustom());
    }

    private static boolean isSelect(JiraFieldSchema schema) {
        return JiraCustomFieldType.SELECT.equals(schema.getCustom());
    }

    private static boolean isMultiSelect(JiraFieldSchema schema) {
        return JiraCustomFieldType.MULTISELECT.equals(schema.getCustom());
    }

    private static boolean isMultiCheckbox(JiraFieldSchema schema) {
        return JiraCustomFieldType.MULTICHECKBOX.equals(schema.getCustom());
    }

    private static boolean isRadiobuttons(JiraFieldSchema schema) {
        return JiraCustomFieldType.RADIOBUTTONS.equals(schema.getCustom());
    }

    private static boolean isArrayOfOptions(JiraFieldSchema schema) {
        // Requires both an array type and an item type of exactly "option".
        return JiraFieldTypes.ARRAY.equals(schema.getType()) && "option".equals(schema.getItems());
    }

    private static Long toLong(final Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            return Long.parseLong((String) value);
        }
        return null;
    }
}
