/*
 * Turns attachment migration records into test-case attachments by handing each one, with a
 * content-fetching method of the Xray Cloud operations, to the shared
 * AttachmentUtils.getAttachmentWithId. The list method maps the records one by one and keeps their
 * input order. The two single-record methods differ only in which content source they pass along.
 */
package io.qameta.to.tom.xraycloud.util;

import io.qameta.to.tom.common.dto.AttachmentMigration;
import io.qameta.to.tom.testops.dto.Attachment;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.services.TestCaseService;
import io.qameta.to.tom.util.AttachmentUtils;
import io.qameta.to.tom.xraycloud.XrayCloudOperations;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public final class XrayCloudAttachmentUtils {

    /**
     * Throwing here stops any instance from being made, even one created through reflection, since
     * the class offers only static methods.
     */
    private XrayCloudAttachmentUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static List<Attachment> getXrayCloudAttachments(final XrayCloudOperations operations,
                                                           final TestCase testCase,
                                                           final TestCaseService testCaseService,
                                                           final List<AttachmentMigration> attachments) throws Exception {
        // A null or empty input list gives an immutable empty list, never null.
        if (CollectionUtils.isEmpty(attachments)) {
            return List.of();
        } else {
            final List<Attachment> newAttachments  = new ArrayList<>(attachments.size());
            for (AttachmentMigration a : attachments) {
                // An exception from any one record stops the loop and propagates, so no partial
                // list is returned.
                newAttachments.add(XrayCloudAttachmentUtils.getXrayCloudAttachment(operations, testCase, testCaseService, a));
            }
            return newAttachments;
        }
    }

    public static Attachment getXrayCloudAttachment(final XrayCloudOperations operations,
                                                    final TestCase testCase,
                                                    final TestCaseService testCaseService,
                                                    final AttachmentMigration attachment) throws Exception {
        // The content is read through getXrayCloudAttachmentContent.
        return AttachmentUtils.getAttachmentWithId(operations::getXrayCloudAttachmentContent, testCase, testCaseService, attachment);
    }

    public static Attachment getXrayCloudJiraAttachment(final XrayCloudOperations operations,
                                                        final TestCase testCase,
                                                        final TestCaseService testCaseService,
                                                        final AttachmentMigration attachment) throws Exception {
        // Same as the method above, except the content is read through getAttachmentContent.
        return AttachmentUtils.getAttachmentWithId(operations::getAttachmentContent, testCase, testCaseService, attachment);
    }
}
