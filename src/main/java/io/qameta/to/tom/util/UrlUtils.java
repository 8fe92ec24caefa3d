package io.qameta.to.tom.util;

/**
 * Url helpers.
 */
public final class UrlUtils {

    public static final String SLASH = "/";

    private UrlUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * Remove a slash from url end.
     *
     * @param url to check.
     * @return url without end of url slash.
     */
    public static String removeEndingSlash(final String url) {
        return org.apache.commons.lang3.StringUtils.stripEnd(org.apache.commons.lang3.StringUtils.stripToNull(url),
                SLASH);
    }

    /**
     * Adds a slash to url end if it isn't.
     *
     * @param url to check.
     * @return url with end of url slash.
     */
    public static String addSlashIfMissing(final String url) {
        return org.apache.commons.lang3.StringUtils.endsWith(url, SLASH) ? url
                : org.apache.commons.lang3.StringUtils.join(url, SLASH);
    }

    /**
     * @param endpoint     target.
     * @param testResultId target id.
     * @return test result url.
     */
    public static String getTestResultUrl(final String endpoint, final Long testResultId) {
        return String.format("%s/testresult/%d", endpoint, testResultId);
    }

    /**
     * @param endpoint target.
     * @param defectId target.
     * @return defect url.
     */
    public static String getDefectUrl(final String endpoint, final Long defectId) {
        return String.format("%s/defect/%d", endpoint, defectId);
    }

    /**
     * @param endpoint target.
     * @param launchId target.
     * @return launch url.
     */
    public static String getLaunchUrl(final String endpoint, final Long launchId) {
        return String.format("%s/launch/%d", endpoint, launchId);
    }

}
