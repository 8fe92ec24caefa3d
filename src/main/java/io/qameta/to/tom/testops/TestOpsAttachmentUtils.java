/*
 * Copies attachments from an old test case or shared step onto a new one. Each getAttachment
 * overload downloads the old attachment's bytes through the old service and writes them to a temp
 * file named "<id>-<name>" after filename cleanup. It then asks AttachmentUtils to find or create
 * a matching attachment on the new entity, returning null when the content is empty or any step
 * fails. findAttachment rebuilds the same "<id>-<name>" string to look for an attachment already
 * present among the new ones.
 */
package io.qameta.to.tom.testops;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.retrofit.RetrofitUtils;
import io.qameta.to.tom.testops.dto.Attachment;
import io.qameta.to.tom.testops.dto.ScenarioAttachment;
import io.qameta.to.tom.testops.dto.SharedStep;
import io.qameta.to.tom.testops.dto.SharedStepAttachment;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.services.SharedStepScenarioService;
import io.qameta.to.tom.testops.services.TestCaseService;
import io.qameta.to.tom.util.AttachmentUtils;
import io.qameta.to.tom.util.ConvertUtils;
import io.qameta.to.tom.util.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import okhttp3.ResponseBody;

public final class TestOpsAttachmentUtils {
    private static final String COULD_NOT_EXECUTE_GET_ATTACHMENT_CONTENT_REQUEST =
            "Could not execute getAttachmentContent request";
    /**
     * The old attachment id goes first, then the old name: id 42 with name "log.txt" gives
     * "42-log.txt".
     */
    private static final String ATTACHMENT_NAME = "%d-%s";

    /**
     * Throwing here keeps the class from being instantiated, even through reflection.
     */
    private TestOpsAttachmentUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static Attachment getAttachment(
            final TestCaseService oldTCService,
            final Attachment oldAttachment,
            final TestCase newTestCase,
            final TestCaseService newTCService,
            final MigrationLogger logger) {
        // Try-with-resources closes the HTTP response body whether the method returns normally or
        // throws.
        try (ResponseBody body = RetrofitUtils.doCall(oldTCService.getAttachmentContent(oldAttachment.getId()))) {
            final byte[] content = body.bytes();
            // Empty content returns null before any file is written or the new test case is
            // touched.
            if (content.length == 0) {
                return null;
            }
            final String attachmentName = getMigrateAttachmentName(oldAttachment);
            final String cleanAttachmentName = FileUtils.cleanUpFileName(attachmentName);
            // The file goes into the shared temp directory under the cleaned name, which is also
            // passed on as the new attachment's name. Files.write without options truncates an
            // existing file of the same name.
            final Path path = AttachmentUtils.getTempDirectory().resolve(cleanAttachmentName);
            Files.write(path, content);
            return AttachmentUtils.findOrCreateAttachmentByNameAndContentType(
                    newTestCase, newTCService, cleanAttachmentName, oldAttachment.getContentType(), path);
        } catch (Exception e) {
            logger.error(COULD_NOT_EXECUTE_GET_ATTACHMENT_CONTENT_REQUEST, e);
            return null;
        }
    }

    /**
     * Follows the same steps as the test-case overload, but reads from and writes to shared-step
     * scenario services.
     */
    public static SharedStepAttachment getAttachment(
            final SharedStepScenarioService oldSsService,
            final ScenarioAttachment oldAttachment,
            final SharedStep newSharedStep,
            final SharedStepScenarioService newSsService,
            final MigrationLogger logger) {
        try (ResponseBody body = RetrofitUtils.doCall(oldSsService.getAttachmentContent(oldAttachment.getId()))) {
            final byte[] content = body.bytes();
            if (content.length == 0) {
                return null;
            }
            final String attachmentName = getMigrateAttachmentName(oldAttachment);
            final String cleanAttachmentName = FileUtils.cleanUpFileName(attachmentName);
            final Path path = AttachmentUtils.getTempDirectory().resolve(cleanAttachmentName);
            Files.write(path, content);
            return AttachmentUtils.findOrCreateAttachmentByNameAndContentType(
                    newSharedStep, newSsService, cleanAttachmentName, oldAttachment.getContentType(), path);
        } catch (Exception e) {
            logger.error(COULD_NOT_EXECUTE_GET_ATTACHMENT_CONTENT_REQUEST, e);
            return null;
        }
    }


    private static String getMigrateAttachmentName(final Attachment old) {
        return String.format(ATTACHMENT_NAME, old.getId(), old.getName());
    }

    private static String getMigrateAttachmentName(final ScenarioAttachment old) {
        return String.format(ATTACHMENT_NAME, old.getId(), old.getName());
    }

    /**
     * The filter compares the formatted "<id>-<name>" string, before filename cleanup, with each
     * new attachment's name. It recomputes that string for every element.
     */
    public static Optional<Attachment> findAttachment(
            final List<Attachment> newAttachments,
            final Attachment oldAttachment) {
        return ConvertUtils.firstFilteredSafe(
                newAttachments,
                attachment -> getMigrateAttachmentName(oldAttachment).equals(attachment.getName())
        );
    }
}
