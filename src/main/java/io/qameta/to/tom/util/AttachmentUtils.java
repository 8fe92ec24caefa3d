/*
 * Moves attachment content into test cases and shared steps through three service APIs, and builds
 * attachments from tables, code, markdown, image links and raw bytes. The upload paths that use
 * files write content into a freshly created temporary directory and pick a MIME type. They then
 * either reuse an existing attachment of the same name (find-or-create) or delete same-named ones
 * and upload again (replace-or-create). Existing attachments are read by walking every page of the
 * owner's attachment list, and each result is tagged with TEST_CASE or SHARED_STEP.
 * Content-migration methods wrap failures in MigrationException, while the table, code, link and
 * markdown builders log through MigrationLogger and return null.
 */
package io.qameta.to.tom.util;

import com.opencsv.CSVWriter;

import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.dto.AttachmentMigration;
import io.qameta.to.tom.common.exception.MigrationException;
import io.qameta.to.tom.retrofit.RetrofitUtils;
import io.qameta.to.tom.testops.dto.Attachment;
import io.qameta.to.tom.testops.dto.Page;
import io.qameta.to.tom.testops.dto.SharedStep;
import io.qameta.to.tom.testops.dto.SharedStepAttachment;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.TestCaseAttachment;
import io.qameta.to.tom.testops.services.SharedStepScenarioService;
import io.qameta.to.tom.testops.services.TestCaseScenarioService;
import io.qameta.to.tom.testops.services.TestCaseService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.Tika;
import org.jetbrains.annotations.Nullable;

/**
 * Utilities for attachments handling.
 */
public final class AttachmentUtils {

    /**
     * Fallback MIME type used by getFileMimeType when neither the file name nor Tika content
     * detection yields a type.
     */
    public static final String IMAGE_JPG = "image/jpg";
    /**
     * Matches an include such as [attach:shot.png] and captures shot.png in the group named name.
     * The reluctant .*? stops at the first closing bracket, so two includes on one line stay two
     * matches, and a name containing ] is cut at that bracket.
     */
    public static final String ATTACHMENT_PATTERN = "\\[attach:(?<name>.*?)\\]";
    /**
     * Format string taking the attachment id and file name; the MigrationException built from it
     * keeps the underlying exception as its cause.
     */
    private static final String CANNOT_CREATE_ATTACHMENT_FOR_ID_S_AND_FILENAME = "Cannot create attachment for id %s "
            + "and filename %s:";
    /**
     * The AttachmentMigration's toString() is appended directly after this text, with no
     * separator, to form the exception message.
     */
    private static final String CANNOT_CREATE_ATTACHMENT_FOR_ATTACHMENT_MIGRATION =
            "Cannot create attachment for attachment migration";
    /**
     * Content type given to every CSV upload by the addCsvAttachment overloads.
     */
    private static final String TEXT_CSV = "text/csv";
    /**
     * Joins an id and a file name with a hyphen, so id 17 and report.pdf become 17-report.pdf.
     */
    private static final String ID_NAME_FORMAT = "%s-%s";

    /**
     * Throws even when reached through reflection, so the class stays a holder of static methods
     * only.
     */
    private AttachmentUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * Removes all attachments for given {@link TestCase}.
     *
     * @param testCase        Test case for attachments removing.
     * @param testCaseService Test case service which will do work.
     */
    public static void cleanAttachments(final TestCase testCase, final TestCaseService testCaseService) {
        // The full list is gathered across all pages before any deletion starts, so deleting does
        // not shift the pages still being read.
        final List<Attachment> attachments = getAttachments(testCase, testCaseService);
        for (final Attachment a : attachments) {
            RetrofitUtils.doCallVoid(testCaseService.deleteAttachment(a.getId()));
        }
    }

    /**
     * For id 12 this yields attachment-12.jpg; the AttachmentMigration overloads use it as the
     * name when the source file name is blank.
     */
    public static String getAttachmentFileNameAsJpg(final String id) {
        return String.format("attachment-%s.jpg", id);
    }

    /**
     * For id 12 and postfix b this yields attachment-12-b.jpg, letting several images of one
     * source id get distinct names.
     */
    public static String getAttachmentFileNameAsJpg(final String id, final String postfix) {
        return String.format("attachment-%s-%s.jpg", id, postfix);
    }

    /**
     * Downloads the bytes behind a URL, stores them under the cleaned-up file name, and returns
     * the existing test case attachment with that name or a newly uploaded one. Zero bytes give
     * null. Any failure, including a null byte array from the function, surfaces as a
     * MigrationException.
     */
    public static TestCaseAttachment getAttachmentFromUrlAndPreparedName(
            final Function<String, byte[]> getAttachmentContent,
            final TestCase testCase, final TestCaseScenarioService scenarioService,
            final String url, final String fileName) {
        try {
            final byte[] content = getAttachmentContent.apply(url);
            if (content.length == 0) {
                return null;
            }
            // The cleaned name is used both on disk and for the lookup of an existing attachment,
            // so later calls with the same raw name match the same attachment.
            final String cleanFileName = FileUtils.cleanUpFileName(fileName);
            // A fresh temporary directory per call means files from different calls never
            // overwrite one another, even with equal names.
            final Path path = resolveInTempDirectory(cleanFileName);
            Files.write(path, content);
            // If an attachment of that name already exists it is returned, and the file just
            // written is not uploaded.
            return findOrCreateAttachment(testCase, scenarioService, cleanFileName, path);
        } catch (Exception e) {
            throw new MigrationException(String.format("Cannot create attachment filename %s:", fileName), e);
        }
    }

    /**
     * Migrate attachment and create new in adapted service.
     *
     * @param getAttachmentContent Function for get attachment bytes.
     * @param testCase             Test case for saving attachments.
     * @param testCaseService      Test Case service which will do upload.
     * @param id                   old attachment id.
     * @param fileName             new attachment filename.
     * @return new attachment in adapted service.
     */
    public static Attachment getAttachmentWithId(final Function<String, byte[]> getAttachmentContent,
                                                 final TestCase testCase, final TestCaseService testCaseService,
                                                 final String id, final String fileName) {
        // Defaults to prefixing the id, so id 17 with name log.txt is stored and matched as
        // 17-log.txt.
        return getAttachmentWithId(getAttachmentContent, testCase, testCaseService, id, fileName, true);
    }

    /**
     * Migrate attachment and create new in adapted service.
     *
     * @param getAttachmentContent Function for get attachment bytes.
     * @param testCase             Test case for saving attachments.
     * @param testCaseService      Test Case service which will do upload.
     * @param id                   old attachment id.
     * @param fileName             new attachment filename.
     * @param useIdInFileName      boolean if id should be inserted in file name String
     * @return new attachment in adapted service.
     */
    public static Attachment getAttachmentWithId(final Function<String, byte[]> getAttachmentContent,
                                                 final TestCase testCase, final TestCaseService testCaseService,
                                                 final String id, final String fileName,
                                                 final boolean useIdInFileName) {
        try {
            // The function receives the old attachment id and must return its bytes; an empty
            // array means nothing to migrate and yields null.
            final byte[] content = getAttachmentContent.apply(id);
            if (content.length == 0) {
                return null;
            }
            // Unlike the AttachmentMigration overloads, the file name is neither cleaned up nor
            // defaulted when blank. A blank name without the id prefix resolves to the directory
            // itself and is rejected.
            final String fileNameWithId = useIdInFileName ? String.format(ID_NAME_FORMAT, id, fileName) : fileName;
            final Path path = resolveInTempDirectory(fileNameWithId);
            Files.write(path, content);
            // Replace-or-create: same-named attachments on the test case are deleted before the
            // upload, so repeated migration of one id leaves a single copy.
            return replaceOrCreateAttachment(testCase, testCaseService, fileNameWithId, path);
        } catch (Exception e) {
            throw new MigrationException(String.format(CANNOT_CREATE_ATTACHMENT_FOR_ID_S_AND_FILENAME, id, fileName), e);
        }
    }

    /**
     * The caller supplies the final name, which is used unchanged for the file and the lookup; an
     * existing attachment of that name is returned without uploading.
     */
    public static TestCaseAttachment getAttachmentWithId(
            final Function<String, byte[]> getAttachmentContent,
            final TestCase tc, final TestCaseScenarioService service, final String id, final String fileNameWithId) {
        try {
            final byte[] content = getAttachmentContent.apply(id);
            if (content.length == 0) {
                return null;
            }
            final Path path = resolveInTempDirectory(fileNameWithId);
            Files.write(path, content);
            return findOrCreateAttachment(tc, service, fileNameWithId, path);
        } catch (Exception e) {
            throw new MigrationException(String.format(CANNOT_CREATE_ATTACHMENT_FOR_ID_S_AND_FILENAME, id,
                    fileNameWithId), e);
        }
    }

    /**
     * Shared-step counterpart of the overload above: the name passed in is used as is, and a
     * shared step attachment with that name is reused if present.
     */
    public static SharedStepAttachment getAttachmentWithId(
            final Function<String, byte[]> getAttachmentContent,
            final SharedStep sharedStep, final SharedStepScenarioService service, final String id,
            final String fileNameWithId
    ) {
        try {
            final byte[] content = getAttachmentContent.apply(id);
            if (content.length == 0) {
                return null;
            }
            final Path path = resolveInTempDirectory(fileNameWithId);
            Files.write(path, content);
            return findOrCreateAttachment(sharedStep, service, fileNameWithId, path);
        } catch (Exception e) {
            throw new MigrationException(String.format(CANNOT_CREATE_ATTACHMENT_FOR_ID_S_AND_FILENAME, id,
                    fileNameWithId), e);
        }
    }

    /**
     * Migrate attachment and create new in adapted service.
     *
     * @param getAttachmentContent Function for get attachment bytes.
     * @param sharedStep           Shared step for saving attachments.
     * @param service              Shared step scenario service which will do upload.
     * @param attachment           old attachment.
     * @return new attachment in adapted service.
     */
    public static SharedStepAttachment getAttachmentWithId(
            final Function<AttachmentMigration, byte[]> getAttachmentContent,
            final SharedStep sharedStep, final SharedStepScenarioService service,
            final AttachmentMigration attachment
    ) {
        return getAttachmentWithId(getAttachmentContent, sharedStep, service, attachment, true);
    }

    /**
     * Fetches the bytes for the migration record, derives the stored name from its file name and
     * id, and returns the shared step attachment with that name, uploading only when none exists.
     */
    public static SharedStepAttachment getAttachmentWithId(
            final Function<AttachmentMigration, byte[]> getAttachmentContent,
            final SharedStep sharedStep, final SharedStepScenarioService service,
            final AttachmentMigration attachment,
            final boolean useIdInFileName
    ) {
        try {
            final byte[] content = getAttachmentContent.apply(attachment);
            if (content.length == 0) {
                return null;
            }
            // The default name is written back into the passed AttachmentMigration, so for id 5
            // the caller sees attachment-5.jpg on the record after the call returns.
            if (StringUtils.isBlank(attachment.getFilename())) {
                attachment.setFilename(AttachmentUtils.getAttachmentFileNameAsJpg(attachment.getId()));
            }
            // Cleaning happens before the id prefix is added, so the id itself never passes
            // through the cleanup.
            final String cleanFileName = FileUtils.cleanUpFileName(attachment.getFilename());
            // With the prefix, id 5 and a cleaned name shot.png become 5-shot.png; without it the
            // cleaned name is used alone.
            final String fileNameWithId =
                    useIdInFileName
                            ? String.format(ID_NAME_FORMAT, attachment.getId(), cleanFileName)
                            : cleanFileName;
            final Path path = resolveInTempDirectory(fileNameWithId);
            Files.write(path, content);
            return findOrCreateAttachment(sharedStep, service, fileNameWithId, path);
        } catch (Exception e) {
            // The failure message embeds the whole record via toString, so it identifies which
            // migration record failed.
            throw new MigrationException(CANNOT_CREATE_ATTACHMENT_FOR_ATTACHMENT_MIGRATION + attachment.toString(), e);
        }
    }

    /**
     * Migrate attachment and create new in adapted service.
     *
     * @param getAttachmentContent Function for get attachment bytes.
     * @param tc                   Test case for saving attachment.
     * @param service              Test case scenario service which will do upload.
     * @param attachment           old attachment.
     * @return new attachment in adapted service.
     */
    public static TestCaseAttachment getAttachmentWithId(
            final Function<AttachmentMigration, byte[]> getAttachmentContent,
            final TestCase tc, final TestCaseScenarioService service,
            final AttachmentMigration attachment
    ) {
        // Defaults to the id-prefixed name, matching the shared-step overload.
        return getAttachmentWithId(getAttachmentContent, tc, service, attachment, true);
    }

    /**
     * Migrate attachment and create new in adapted service.
     *
     * @param getAttachmentContent    Function for get attachment bytes.
     * @param tc                      Test case for saving attachment.
     * @param service                 Test case scenario service which will do upload.
     * @param attachment              old attachment.
     * @param useIdInFileName         boolean if id should be inserted in file name String
     * @return new attachment in adapted service.
     */
    public static TestCaseAttachment getAttachmentWithId(
            final Function<AttachmentMigration, byte[]> getAttachmentContent,
            final TestCase tc, final TestCaseScenarioService service,
            final AttachmentMigration attachment,
            final boolean useIdInFileName
    ) {
        try {
            final byte[] content = getAttachmentContent.apply(attachment);
            if (content.length == 0) {
                return null;
            }
            // Same default-name rule as the shared-step overload; the record is mutated in place.
            if (StringUtils.isBlank(attachment.getFilename())) {
                attachment.setFilename(AttachmentUtils.getAttachmentFileNameAsJpg(attachment.getId()));
            }
            final String cleanFileName = FileUtils.cleanUpFileName(attachment.getFilename());
            final String fileNameWithId =
                    useIdInFileName
                    ? String.format(ID_NAME_FORMAT, attachment.getId(), cleanFileName)
                    : cleanFileName;
            final Path path = resolveInTempDirectory(fileNameWithId);
            Files.write(path, content);
            // Reuses an attachment on the test case that already has the derived name rather than
            // uploading a second one.
            return findOrCreateAttachment(tc, service, fileNameWithId, path);
        } catch (Exception e) {
            throw new MigrationException(CANNOT_CREATE_ATTACHMENT_FOR_ATTACHMENT_MIGRATION + attachment.toString(), e);
        }
    }

    /**
     * Migrate attachment and create new in adapted service.
     *
     * @param getAttachmentContent Function for get attachment bytes.
     * @param testCase             Test case for saving attachments.
     * @param testCaseService      Test Case service which will do upload.
     * @param attachment           old attachment.
     * @return new attachment in adapted service.
     */
    public static Attachment getAttachmentWithId(final Function<AttachmentMigration, byte[]> getAttachmentContent,
                                                 final TestCase testCase, final TestCaseService testCaseService,
                                                 final AttachmentMigration attachment) {
        // This TestCaseService variant prefixes the id on every call and offers no flag to turn it
        // off.
        try {
            final byte[] content = getAttachmentContent.apply(attachment);
            if (content.length == 0) {
                return null;
            }
            if (StringUtils.isBlank(attachment.getFilename())) {
                attachment.setFilename(AttachmentUtils.getAttachmentFileNameAsJpg(attachment.getId()));
            }
            final String cleanFileName = FileUtils.cleanUpFileName(attachment.getFilename());
            final String fileNameWithId = String.format(ID_NAME_FORMAT, attachment.getId(), cleanFileName);
            final Path path = resolveInTempDirectory(fileNameWithId);
            Files.write(path, content);
            // Find-or-create, unlike the String-id TestCaseService overload, which deletes
            // same-named attachments and uploads again.
            return findOrCreateAttachment(testCase, testCaseService, fileNameWithId, path);
        } catch (Exception e) {
            throw new MigrationException(CANNOT_CREATE_ATTACHMENT_FOR_ATTACHMENT_MIGRATION + attachment.toString(), e);
        }
    }

    /**
     * Get attachment without id in name.
     *
     * @param getAttachmentContent Function for get attachment bytes.
     * @param testCase             Test case for saving attachments.
     * @param testCaseService      Test Case service which will do upload.
     * @param attachment           old attachment.
     * @return new attachment in adapted service.
     */
    public static Attachment getAttachment(final Function<AttachmentMigration, byte[]> getAttachmentContent,
                                           final TestCase testCase, final TestCaseService testCaseService,
                                           final AttachmentMigration attachment) {
        // Stores the content under the cleaned source name with no id prefix.
        try {
            final byte[] content = getAttachmentContent.apply(attachment);
            if (content.length == 0) {
                return null;
            }
            if (StringUtils.isBlank(attachment.getFilename())) {
                attachment.setFilename(AttachmentUtils.getAttachmentFileNameAsJpg(attachment.getId()));
            }
            final String cleanFileName = FileUtils.cleanUpFileName(attachment.getFilename());
            final Path path = resolveInTempDirectory(cleanFileName);
            Files.write(path, content);
            // Replace-or-create, so an earlier attachment with the same cleaned name is deleted
            // and the fresh content uploaded.
            return replaceOrCreateAttachment(testCase, testCaseService, cleanFileName, path);
        } catch (Exception e) {
            throw new MigrationException(CANNOT_CREATE_ATTACHMENT_FOR_ATTACHMENT_MIGRATION + attachment.toString(), e);
        }
    }

    /**
     * Get attachment with url and create new in adapted service.
     *
     * @param getAttachmentContent Function for get attachment bytes.
     * @param tc                   Test case for saving attachments.
     * @param service              Test case scenario service which will do upload.
     * @param name                 name of new attachment filename.
     * @param url                  attachment url.
     * @return new attachment in adapted service.
     */
    public static TestCaseAttachment getAttachment(final Function<String, byte[]> getAttachmentContent,
                                                   final TestCase tc, final TestCaseScenarioService service,
                                                   final String name, final String url) {
        // The URL is only passed to the content function; the name given is used unchanged for the
        // file and the lookup.
        try {
            final byte[] content = getAttachmentContent.apply(url);
            if (content.length == 0) {
                return null;
            }
            final Path path = resolveInTempDirectory(name);
            Files.write(path, content);
            return findOrCreateAttachment(tc, service, name, path);
        } catch (Exception e) {
            throw new MigrationException(String.format("Cannot create attachment for filename %s:", name), e);
        }
    }

    /**
     * Deletes every test case attachment whose name equals filename, then uploads the file and
     * returns the first element of the server's response list, tagged TEST_CASE.
     */
    public static Attachment replaceOrCreateAttachment(final TestCase testCase, final TestCaseService testCaseService,
                                                       final String filename, final Path path) {
        final List<Attachment> existing = getAttachments(testCase, testCaseService);
        // Exact, case-sensitive name match; zero, one or several matches are deleted alike.
        final List<Attachment> withSameName =
                existing.stream().filter(a -> a.getName().equals(filename)).toList();
        for (final Attachment attachment : withSameName) {
            RetrofitUtils.doCallVoid(testCaseService.deleteAttachment(attachment.getId()));
        }
        // An empty part name makes prepareFilePart use the path's last segment, which is filename
        // as resolved in the temporary directory.
        final Attachment attachment = RetrofitUtils.doCall(
                testCaseService.addAttachment(
                        testCase.getId(),
                        prepareFilePart(getFileMimeType(filename, path), path, "")
                ),
                body -> body.get(0)
        );
        return addEntity(attachment);
    }

    /**
     * Shared-step version of the replace-or-create flow; the returned attachment is tagged
     * SHARED_STEP.
     */
    public static SharedStepAttachment replaceOrCreateAttachment(final SharedStep sharedStep,
                                                                 final SharedStepScenarioService service,
                                                                 final String filename, final Path path) {
        final List<SharedStepAttachment> existing = getAttachments(sharedStep, service);
        final List<SharedStepAttachment> withSameName =
                existing.stream().filter(a -> a.getName().equals(filename)).toList();
        for (final SharedStepAttachment a : withSameName) {
            RetrofitUtils.doCallVoid(service.deleteAttachment(a.getId()));
        }
        final SharedStepAttachment attachment = RetrofitUtils.doCall(
                service.createAttachment(
                        sharedStep.getId(),
                        prepareFilePart(getFileMimeType(filename, path), path, "")
                ),
                body -> body.get(0)
        );
        // addEntity mutates the object, so its return value is not needed here.
        addEntity(attachment);
        return attachment;
    }

    /**
     * Test-case scenario version of replace-or-create; addEntity for TestCaseAttachment returns
     * nothing, hence the separate return.
     */
    public static TestCaseAttachment replaceOrCreateAttachment(final TestCase testCase,
                                                               final TestCaseScenarioService service,
                                                               final String filename, final Path path) {
        final List<TestCaseAttachment> existing = getAttachments(testCase, service);
        final List<TestCaseAttachment> withSameName =
                existing.stream().filter(a -> a.getName().equals(filename)).toList();
        for (final TestCaseAttachment a : withSameName) {
            RetrofitUtils.doCallVoid(service.deleteAttachment(a.getId()));
        }
        final TestCaseAttachment attachment = RetrofitUtils.doCall(
                service.createAttachment(
                        testCase.getId(),
                        prepareFilePart(getFileMimeType(filename, path), path, "")
                ),
                body -> body.get(0)
        );
        addEntity(attachment);
        return attachment;
    }

    /**
     * @param testCase        Test case for saving attachments.
     * @param testCaseService Test case service which will do upload.
     * @param filename        name of new attachment filename.
     * @param path            path for attachment from.
     * @return first found attachment with name {@code filename}
     * or create new in {@code testCaseService} with name {@code filename}.
     */
    public static Attachment findOrCreateAttachment(final TestCase testCase, final TestCaseService testCaseService,
                                                    final String filename, final Path path) {
        // Any attachment with an equal name counts as found; its content is not compared with the
        // file on disk.
        final Optional<Attachment> existing = getAttachments(testCase, testCaseService).stream()
                .filter(a -> a.getName().equals(filename)).findAny();
        if (existing.isPresent()) {
            return existing.get();
        }
        // This overload alone passes filename as the multipart part name; the other upload helpers
        // pass an empty string and rely on the path's last segment.
        final Attachment attachment = RetrofitUtils.doCall(
                testCaseService.addAttachment(
                        testCase.getId(),
                        prepareFilePart(getFileMimeType(filename, path), path, filename)
                ),
                body -> body.get(0)
        );
        return addEntity(attachment);
    }

    /**
     * Returns a matching test case scenario attachment found by name, or uploads the file with a
     * MIME type guessed from filename and content.
     */
    public static TestCaseAttachment findOrCreateAttachment(final TestCase tc, final TestCaseScenarioService service,
                                                            final String filename, final Path path) {
        final Optional<TestCaseAttachment> existing = getAttachments(tc, service).stream()
                .filter(a -> a.getName().equals(filename)).findAny();
        if (existing.isPresent()) {
            return existing.get();
        }
        final TestCaseAttachment attachment = RetrofitUtils.doCall(
                service.createAttachment(
                        tc.getId(),
                        prepareFilePart(getFileMimeType(filename, path), path, "")
                ),
                body -> body.get(0)
        );
        addEntity(attachment);
        return attachment;
    }

    /**
     * Shared-step find-or-create: a name match short-circuits the upload, otherwise the created
     * attachment is tagged SHARED_STEP.
     */
    public static SharedStepAttachment findOrCreateAttachment(final SharedStep ss,
                                                              final SharedStepScenarioService service,
                                                              final String filename,
                                                              final Path path) {
        final Optional<SharedStepAttachment> existing = getAttachments(ss, service).stream()
                .filter(a -> a.getName().equals(filename)).findAny();
        if (existing.isPresent()) {
            return existing.get();
        }
        final SharedStepAttachment attachment = RetrofitUtils.doCall(
                service.createAttachment(
                        ss.getId(),
                        prepareFilePart(getFileMimeType(filename, path), path, "")
                ),
                body -> body.get(0)
        );
        addEntity(attachment);
        return attachment;
    }

    /**
     * @param testCase        Test case for saving attachments.
     * @param testCaseService Test case service which will do upload.
     * @param attachmentName  name of new attachment filename.
     * @param path            path for attachment from.
     * @param contentType     contentType as string representation.
     * @return first found attachment with name {@code attachmentName} or created one.
     */
    public static Attachment findOrCreateAttachmentByNameAndContentType(final TestCase testCase,
                                                                        final TestCaseService testCaseService,
                                                                        final String attachmentName,
                                                                        final String contentType,
                                                                        final Path path) {
        // Same lookup as findOrCreateAttachment, but the caller fixes the content type instead of
        // having it guessed.
        final Optional<Attachment> existing = getAttachments(testCase, testCaseService).stream()
                .filter(a -> a.getName().equals(attachmentName))
                .findAny();

        if (existing.isPresent()) {
            return existing.get();
        }

        // The content type string is passed straight to MediaType.parse, which accepts custom
        // types such as shared/json used by sharedStepAttachment.
        final Attachment attachment = RetrofitUtils.doCall(
                testCaseService.addAttachment(testCase.getId(),
                        prepareFilePart(contentType, path, "")),
                body -> body.get(0)
        );
        return addEntity(attachment);
    }

    /**
     * Shared-step form of the fixed-content-type find-or-create; an existing name match
     * short-circuits the upload.
     */
    public static SharedStepAttachment findOrCreateAttachmentByNameAndContentType(
            final SharedStep ss,
            final SharedStepScenarioService service,
            final String attachmentName,
            final String contentType,
            final Path path
    ) {
        final Optional<SharedStepAttachment> existing = getAttachments(ss, service).stream()
                .filter(a -> a.getName().equals(attachmentName))
                .findAny();
        if (existing.isPresent()) {
            return existing.get();
        }
        final SharedStepAttachment attachment = RetrofitUtils.doCall(
                service.createAttachment(
                        ss.getId(),
                        prepareFilePart(contentType, path, "")
                ),
                body -> body.get(0)
        );
        return addEntity(attachment);
    }

    /**
     * Returns the first test case attachment, in page order, whose name equals filename, or an
     * empty Optional; nothing is uploaded.
     */
    public static Optional<Attachment> findAttachment(final TestCase testCase, final TestCaseService testCaseService,
                                                      final String filename) {
        return getAttachments(testCase, testCaseService).stream()
                .filter(a -> a.getName().equals(filename))
                .findFirst();
    }

    /**
     * Scenario-service variant of the lookup above, reading every page of the test case's scenario
     * attachments.
     */
    public static Optional<TestCaseAttachment> findAttachment(
            final TestCase testCase, final TestCaseScenarioService scenarioService, final String filename) {
        return getAttachments(testCase, scenarioService).stream()
                .filter(a -> a.getName().equals(filename))
                .findFirst();
    }

    /**
     * Replace-or-create for CSV files: every same-named attachment is deleted, then the file is
     * uploaded as text/csv.
     */
    public static Attachment addCsvAttachment(final TestCase testCase, final TestCaseService testCaseService,
                                              final String attachmentName, final Path path) {
        final List<Attachment> existing = getAttachments(testCase, testCaseService).stream()
                .filter(a -> a.getName().equals(attachmentName))
                .toList();

        for (final Attachment attachment : existing) {
            RetrofitUtils.doCallVoid(testCaseService.deleteAttachment(attachment.getId()));
        }

        // The part name comes from the path's file name, so attachmentName and the on-disk name
        // must agree for later lookups to match.
        final Attachment attachment = RetrofitUtils.doCall(
                testCaseService.addAttachment(testCase.getId(), prepareFilePart(TEXT_CSV, path, "")),
                body -> body.get(0)
        );
        return addEntity(attachment);
    }

    /**
     * Shared-step CSV replace-or-create with the same delete-then-upload order.
     */
    public static SharedStepAttachment addCsvAttachment(final SharedStep sharedStep,
                                                        final SharedStepScenarioService service,
                                                        final String attachmentName, final Path path) {
        final List<SharedStepAttachment> existing = getAttachments(sharedStep, service).stream()
                .filter(a -> a.getName().equals(attachmentName))
                .toList();

        for (final SharedStepAttachment attachment : existing) {
            RetrofitUtils.doCallVoid(service.deleteAttachment(attachment.getId()));
        }

        final SharedStepAttachment attachment = RetrofitUtils.doCall(
                service.createAttachment(sharedStep.getId(), prepareFilePart(TEXT_CSV, path, "")),
                body -> body.get(0)
        );
        addEntity(attachment);
        return attachment;
    }

    /**
     * @param tc             Test case for saving attachments.
     * @param service        Test case scenario service which will do upload.
     * @param attachmentName name of new attachment filename.
     * @param path           path for attachment from.
     * @return first found attachment with name {@code attachmentName} or created one.
     */
    public static TestCaseAttachment addCsvAttachment(final TestCase tc,
                                                      final TestCaseScenarioService service,
                                                      final String attachmentName,
                                                      final Path path) {
        // Unlike the other two CSV overloads, this one keeps an existing same-named attachment and
        // returns it instead of replacing it.
        final Optional<TestCaseAttachment> existing = getAttachments(tc, service).stream()
                .filter(a -> a.getName().equals(attachmentName))
                .findAny();
        if (existing.isPresent()) {
            return existing.get();
        }

        final TestCaseAttachment attachment = RetrofitUtils.doCall(
                service.createAttachment(tc.getId(), prepareFilePart(TEXT_CSV, path, "")),
                body -> body.get(0)
        );
        addEntity(attachment);
        return attachment;
    }

    /**
     * Uploads markdown text directly from memory as text/markdown, with no temporary file and no
     * check for an existing attachment of the same name, so every call uploads anew.
     */
    public static TestCaseAttachment createMarkdownAttachment(final TestCase testCase,
                                                              final TestCaseService service,
                                                              final MigrationLogger logger,
                                                              final String content,
                                                              final String name) {
        try {
            // Blank or null content produces no upload and a null result.
            if (StringUtils.isBlank(content)) {
                return null;
            }
            final RequestBody requestBody = okhttp3.RequestBody.create(
                    MediaType.parse("text/markdown"),
                    content.getBytes(StandardCharsets.UTF_8)
            );
            // The form field is named file and the part carries name as its file name.
            final MultipartBody.Part body = MultipartBody.Part.createFormData("file", name, requestBody);
            final Attachment attachment = RetrofitUtils.doCall(
                    service.addAttachment(testCase.getId(), Collections.singletonList(body)),
                    response -> response.get(0)
            );

            // The service returns an Attachment, which is converted into a TestCaseAttachment
            // keeping only its id and name.
            return new TestCaseAttachment()
                    .setId(attachment.getId())
                    .setName(attachment.getName())
                    .setEntity(Constants.TEST_CASE);

        } catch (Exception e) {
            // Failures are logged and turned into null rather than thrown, so callers must handle
            // a null result.
            logger.error(String.format("Cannot upload markdown attachment %s for TC %s", name, testCase.getId()), e);
            return null;
        }
    }

    /**
     * Scenario-service markdown upload; the server's attachment is returned after tagging it
     * TEST_CASE.
     */
    public static TestCaseAttachment createMarkdownAttachment(final TestCase testCase,
                                                              final TestCaseScenarioService service,
                                                              final MigrationLogger logger,
                                                              final String content,
                                                              final String name) {
        try {
            if (StringUtils.isBlank(content)) {
                return null;
            }
            final RequestBody requestBody = okhttp3.RequestBody.create(
                    MediaType.parse("text/markdown"),
                    content.getBytes(StandardCharsets.UTF_8)
            );
            final MultipartBody.Part body = MultipartBody.Part.createFormData("file", name, requestBody);
            final TestCaseAttachment attachment = RetrofitUtils.doCall(
                    service.createAttachment(testCase.getId(), Collections.singletonList(body)),
                    response -> response.get(0)
            );
            attachment.setEntity(Constants.TEST_CASE);

            return attachment;
        } catch (Exception e) {
            logger.error(String.format("Cannot upload markdown attachment %s for TC %s", name, testCase.getId()), e);
            return null;
        }
    }

    /**
     * Shared-step markdown upload tagged SHARED_STEP; failures are logged with the shared step id
     * and yield null.
     */
    public static SharedStepAttachment createMarkdownAttachment(final SharedStep sharedStep,
                                                                final SharedStepScenarioService service,
                                                                final MigrationLogger logger,
                                                                final String content,
                                                                final String name) {
        try {
            if (StringUtils.isBlank(content)) {
                return null;
            }
            final RequestBody requestBody = okhttp3.RequestBody.create(
                    MediaType.parse("text/markdown"),
                    content.getBytes(StandardCharsets.UTF_8)
            );
            final MultipartBody.Part body = MultipartBody.Part.createFormData("file", name, requestBody);
            final SharedStepAttachment attachment = RetrofitUtils.doCall(
                    service.createAttachment(sharedStep.getId(), Collections.singletonList(body)),
                    response -> response.get(0)
            );
            attachment.setEntity(Constants.SHARED_STEP);
            return attachment;
        } catch (Exception e) {
            logger.error(String.format(
                    "Cannot upload markdown attachment %s for shared step %s", name, sharedStep.getId()
            ), e);
            return null;
        }
    }

    /**
     * Renders a table as markdown through MdTableUtils and uploads it; a null table or one with no
     * rows yields null before anything is rendered.
     */
    public static TestCaseAttachment tableToMarkdownAttachment(final TestCase tc,
                                                               final TestCaseScenarioService service,
                                                               final MigrationLogger logger,
                                                               final InlineTableDto table,
                                                               final String namePrefix,
                                                               final int index) {
        if (table == null || CollectionUtils.isEmpty(table.getRows())) {
            return null;
        }
        // For prefix step and index 2 the name is step_table_2.md; the index keeps several tables
        // of one owner apart.
        final String fileName = String.format("%s_table_%d.md", namePrefix, index);
        final String mdContent = MdTableUtils.tableToAllureInline(table);
        return createMarkdownAttachment(tc, service, logger, mdContent, fileName);
    }

    /**
     * Chooses a MIME type first from the file name extension, then by Tika inspecting the file,
     * and image/jpg when both give nothing.
     */
    private static String getFileMimeType(final String name, final Path path) {
        // For report.png this returns image/png without reading the file; names with an unknown
        // extension or none fall through to content detection.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        if (!StringUtils.isBlank(mimeType)) {
            return mimeType;
        }
        try {
            // Tika reads the stored file, which is why callers write the content to disk before
            // the type is chosen.
            mimeType = new Tika().detect(path);
        } catch (Exception e) {
            return IMAGE_JPG;
        }
        if (StringUtils.isBlank(mimeType)) {
            return IMAGE_JPG;
        } else {
            return mimeType;
        }
    }

    /**
     * Reads the whole file into memory and wraps it as a single multipart part in a form field
     * named file, returned as a one-element immutable list.
     */
    public static List<MultipartBody.Part> prepareFilePart(final String mimeType, final Path file,
                                                           final String fileName) {
        try {
            final byte[] content = Files.readAllBytes(file);
            final RequestBody requestFile = RequestBody.create(content,
                    MediaType.parse(mimeType));
            // A blank fileName falls back to the path's last segment, so a stored
            // attachment-12.jpg is sent as attachment-12.jpg.
            return List.of(MultipartBody.Part.createFormData(
                    "file", StringUtils.isBlank(fileName) ? file.getFileName().toString() : fileName, requestFile));
        } catch (Exception e) {
            // Read or parse failures become MigrationException with the original as cause.
            throw new MigrationException("Cannot prepare file part", e);
        }
    }

    /**
     * Returns the first record in list order that passes filter; a null or empty list gives an
     * empty Optional without calling filter.
     */
    public static Optional<AttachmentMigration> getAttachmentMigration(
            final List<AttachmentMigration> attachmentMigrations,
            final Predicate<AttachmentMigration> filter) {
        if (CollectionUtils.isEmpty(attachmentMigrations)) {
            return Optional.empty();
        }
        return attachmentMigrations.stream()
                .filter(filter)
                .findFirst();
    }

    /**
     * Each call creates a new, uniquely named directory with prefix allure under the system
     * temporary directory; nothing here deletes it.
     */
    public static Path getTempDirectory() throws IOException {
        return Files.createTempDirectory("allure");
    }

    /**
     * Maps a file name to a path inside a fresh temporary directory and refuses names that would
     * leave it.
     */
    private static Path resolveInTempDirectory(final String fileName) throws IOException {
        // The base is made absolute and normalized so the startsWith test compares like with like.
        final Path base = getTempDirectory().toAbsolutePath().normalize();
        // Normalizing collapses .. segments: a/../b.png becomes base/b.png, while ../b.png points
        // to the parent of base.
        final Path path = base.resolve(fileName).normalize();
        // Names that escape the base, such as ../b.png, and names that resolve to the base itself,
        // such as an empty string or ., raise IOException. Callers turn it into MigrationException
        // or a logged null.
        if (!path.startsWith(base) || path.equals(base)) {
            throw new IOException(String.format("Attachment file name %s points outside of temporary directory",
                    fileName));
        }
        return path;
    }

    /**
     * Collects every shared step attachment page by page with DEFAULT_BATCH_SIZE per page, then
     * tags each one SHARED_STEP.
     */
    public static List<SharedStepAttachment> getAttachments(final SharedStep sharedStep,
                                                            final SharedStepScenarioService service) {
        final List<SharedStepAttachment> attachments = new ArrayList<>();
        // The sentinel page number -1 makes the first request ask for page 0.
        Page<SharedStepAttachment> current = new Page<SharedStepAttachment>().setNumber(-1);
        do {
            // Each request asks for the page after the number the previous response reported.
            current = RetrofitUtils.doCall(service.getAttachments(
                    sharedStep.getId(),
                    current.getNumber() + 1, Constants.DEFAULT_BATCH_SIZE
            ));
            // Paging continues while the reported page number is below the reported total page
            // count.
            attachments.addAll(current.getContent());
        } while (current.getNumber() < current.getTotalPages());
        attachments.forEach(AttachmentUtils::addEntity);
        return attachments;
    }

    /**
     * Same paging walk over the scenario attachment endpoint of a test case, tagging each result
     * TEST_CASE.
     */
    public static List<TestCaseAttachment> getAttachments(final TestCase tc, final TestCaseScenarioService service) {
        final List<TestCaseAttachment> attachments = new ArrayList<>();
        Page<TestCaseAttachment> current = new Page<TestCaseAttachment>().setNumber(-1);
        do {
            current = RetrofitUtils.doCall(service.getAttachments(
                    tc.getId(),
                    current.getNumber() + 1, Constants.DEFAULT_BATCH_SIZE
            ));
            attachments.addAll(current.getContent());
        } while (current.getNumber() < current.getTotalPages());
        attachments.forEach(AttachmentUtils::addEntity);
        return attachments;
    }

    /**
     * Same paging walk over the TestCaseService attachment endpoint; the helpers above call it
     * before each find, replace or delete, so each such call costs at least one list request.
     */
    public static List<Attachment> getAttachments(final TestCase testCase, final TestCaseService testCaseService) {
        final List<Attachment> attachments = new ArrayList<>();
        Page<Attachment> current = new Page<Attachment>().setNumber(-1);
        do {
            current = RetrofitUtils.doCall(testCaseService.getAttachments(
                    testCase.getId(),
                    current.getNumber() + 1, Constants.DEFAULT_BATCH_SIZE
            ));
            attachments.addAll(current.getContent());
        } while (current.getNumber() < current.getTotalPages());
        attachments.forEach(AttachmentUtils::addEntity);
        return attachments;
    }

    /**
     * Tags a test case attachment with TEST_CASE and returns it, passing null through so it can
     * wrap a server result directly.
     */
    @Nullable
    private static Attachment addEntity(final Attachment a) {
        if (a != null) {
            a.setEntity(Constants.TEST_CASE);
        }
        return a;
    }

    /**
     * Shared-step counterpart tagging SHARED_STEP, also passing null through.
     */
    private static SharedStepAttachment addEntity(final SharedStepAttachment a) {
        if (a != null) {
            a.setEntity(Constants.SHARED_STEP);
        }
        return a;
    }

    /**
     * Returns void, so it fits forEach over lists, while callers needing the value keep their own
     * reference.
     */
    private static void addEntity(final TestCaseAttachment a) {
        if (a != null) {
            a.setEntity(Constants.TEST_CASE);
        }
    }

    /**
     * Builds the include marker for an attachment's name, e.g. [attach:shot.png].
     */
    public static String getAttachmentInclude(final Attachment attachment) {
        return getAttachmentInclude(attachment.getName());
    }

    public static String getAttachmentInclude(final SharedStepAttachment a) {
        return getAttachmentInclude(a.getName());
    }

    public static String getAttachmentInclude(final TestCaseAttachment a) {
        return getAttachmentInclude(a.getName());
    }

    /**
     * The format mirrors ATTACHMENT_PATTERN, so markers written here are what the
     * getAttachmentsFrom methods read back.
     */
    private static String getAttachmentInclude(final String name) {
        return String.format("[attach:%s]", name);
    }

    /**
     * Identifies {@link Attachment} descriptions which are mentioned in tested string.
     *
     * @param stepTr Text for processing.
     * @return List of {@link Attachment} which are mentioned in {@code stepTr}.
     */
    public static List<Attachment> getAttachmentsFromStep(
            final String stepTr, final Map<String, Attachment> attachments) {
        // Blank or null text returns an immutable empty list without compiling the pattern.
        if (StringUtils.isBlank(stepTr)) {
            return Collections.emptyList();
        }
        // The pattern is compiled on every call; the map is keyed by attachment name, which is the
        // captured text.
        final Pattern pattern = Pattern.compile(ATTACHMENT_PATTERN);
        final Matcher matcher = pattern.matcher(stepTr);

        final List<String> names = new ArrayList<>();
        // find() walks the text left to right, collecting each captured name, duplicates included.
        while (matcher.find()) {
            names.add(matcher.group("name"));
        }
        // distinct keeps the first occurrence of each name in text order; names with no map entry
        // are dropped rather than yielding null.
        return names.stream()
                .distinct()
                .map(attachments::get)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Identifies {@link SharedStepAttachment} descriptions which are mentioned in tested string.
     *
     * @param stepTr Text for processing.
     * @return List of {@link SharedStepAttachment} which are mentioned in {@code stepTr}.
     */
    public static List<SharedStepAttachment> getAttachmentsFromSharedStep(
            final String stepTr,
            final Map<String, SharedStepAttachment> attachments) {
        // Same parsing as getAttachmentsFromStep, resolving names against shared step attachments.
        if (StringUtils.isBlank(stepTr)) {
            return Collections.emptyList();
        }
        final Pattern pattern = Pattern.compile(ATTACHMENT_PATTERN);
        final Matcher matcher = pattern.matcher(stepTr);

        final List<String> names = new ArrayList<>();
        while (matcher.find()) {
            names.add(matcher.group("name"));
        }
        return names.stream()
                .distinct()
                .map(attachments::get)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Identifies {@link TestCaseAttachment} descriptions which are mentioned in tested string.
     *
     * @param stepTr Text for processing.
     * @return List of {@link TestCaseAttachment} which are mentioned in {@code stepTr}.
     */
    public static List<TestCaseAttachment> getAttachmentsFromScenarioStep(
            final String stepTr,
            final Map<String, TestCaseAttachment> attachments) {
        // Same parsing again, resolving names against scenario attachments of a test case.
        if (StringUtils.isBlank(stepTr)) {
            return List.of();
        }
        final Pattern pattern = Pattern.compile(ATTACHMENT_PATTERN);
        final Matcher matcher = pattern.matcher(stepTr);

        final List<String> names = new ArrayList<>();
        while (matcher.find()) {
            names.add(matcher.group("name"));
        }
        return names.stream()
                .distinct()
                .map(attachments::get)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Wraps an image URL in a minimal HTML page stored as <prefix>.html and uploads it with
     * replace-or-create, so rerunning with the same prefix replaces the previous page.
     */
    public static TestCaseAttachment imageLinkAttachment(final TestCase testCase,
                                                         final TestCaseScenarioService service,
                                                         final MigrationLogger logger,
                                                         final String link,
                                                         final String namePrefix) {
        if (StringUtils.isBlank(link)) {
            return null;
        }
        // For prefix step_3 the file is step_3.html, and its .html extension drives the MIME
        // guess.
        final String fileName = String.format("%s.html", namePrefix);

        try {
            final Path path = resolveInTempDirectory(fileName);
            // try-with-resources closes and flushes the writer before the file is read for upload.
            try (Writer writer = new BufferedWriter(Files.newBufferedWriter(path))) {
                writer
                        .append("<body>")
                        .append(String.format("<img src='%s'>", link))
                        .append("</body>");
            }
            return replaceOrCreateAttachment(testCase, service, fileName, path);
        } catch (Exception e) {
            // Errors are logged and null returned; a blank link returns null earlier without
            // logging.
            logger.error("Could not create HTML attachment", e);
            return null;
        }
    }

    /**
     * Shared-step variant of the HTML image page, also replacing any same-named attachment.
     */
    public static SharedStepAttachment imageLinkAttachment(final SharedStep sharedStep,
                                                           final SharedStepScenarioService scenarioService,
                                                           final MigrationLogger logger,
                                                           final String link,
                                                           final String namePrefix) {
        if (StringUtils.isBlank(link)) {
            return null;
        }
        final String fileName = String.format("%s.html", namePrefix);

        try {
            final Path path = resolveInTempDirectory(fileName);
            try (Writer writer = new BufferedWriter(Files.newBufferedWriter(path))) {
                writer
                        .append("<body>")
                        .append(String.format("<img src='%s'>", link))
                        .append("</body>");
            }
            return replaceOrCreateAttachment(sharedStep, scenarioService, fileName, path);
        } catch (Exception e) {
            logger.error("Could not create HTML attachment", e);
            return null;
        }
    }

    /**
     * Writes the table as CSV to <prefix>_table_<index>.csv and uploads it via addCsvAttachment,
     * which deletes any same-named attachment first.
     */
    public static Attachment tableToAttachment(final TestCase testCase, final TestCaseService service,
                                               final MigrationLogger logger, final InlineTableDto table,
                                               final String namePrefix, final int index) {
        if (table == null || CollectionUtils.isEmpty(table.getRows())) {
            return null;
        }
        final String fileName = String.format("%s_table_%d.csv", namePrefix, index);
        try {
            final Path path = resolveInTempDirectory(fileName);
            // Uses opencsv with its default separator and quoting; closing the writer flushes it
            // before the upload reads the file.
            try (CSVWriter csvWriter = new CSVWriter(Files.newBufferedWriter(path))) {
                // The header, when present, becomes the first CSV line; each row's cells follow in
                // order.
                if (table.hasHeader()) {
                    csvWriter.writeNext(table.getHeader().getCells().toArray(new String[0]));
                }
                if (CollectionUtils.isNotEmpty(table.getRows())) {
                    table.getRows().forEach(row -> csvWriter.writeNext(row.getCells().toArray(new String[0])));
                }
            }
            // The CSV name is passed as attachmentName and matches the path's last segment, so the
            // name lookup and the uploaded name agree.
            return addCsvAttachment(testCase, service, fileName, path);
        } catch (Exception e) {
            logger.error("Could not create CSV attachment", e);
            return null;
        }

    }

    /**
     * Shared-step CSV variant; its addCsvAttachment also replaces same-named attachments.
     */
    public static SharedStepAttachment tableToAttachment(final SharedStep sharedStep,
                                                         final SharedStepScenarioService service,
                                                         final MigrationLogger logger, final InlineTableDto table,
                                                         final String namePrefix, final int index) {
        if (table == null || CollectionUtils.isEmpty(table.getRows())) {
            return null;
        }
        final String fileName = String.format("%s_table_%d.csv", namePrefix, index);
        try {
            final Path path = resolveInTempDirectory(fileName);
            try (CSVWriter csvWriter = new CSVWriter(Files.newBufferedWriter(path))) {
                if (table.hasHeader()) {
                    csvWriter.writeNext(table.getHeader().getCells().toArray(new String[0]));
                }
                if (CollectionUtils.isNotEmpty(table.getRows())) {
                    table.getRows().forEach(row -> csvWriter.writeNext(row.getCells().toArray(new String[0])));
                }
            }
            return addCsvAttachment(sharedStep, service, fileName, path);
        } catch (Exception e) {
            logger.error("Could not create CSV attachment", e);
            return null;
        }
    }

    /**
     * Uses the scenario addCsvAttachment, which keeps an existing same-named attachment, so a
     * changed table under the same prefix and index is not uploaded again.
     */
    public static TestCaseAttachment tableToAttachment(final TestCase tc, final TestCaseScenarioService service,
                                                       final MigrationLogger logger, final InlineTableDto table,
                                                       final String namePrefix, final int index) {
        if (table == null || CollectionUtils.isEmpty(table.getRows())) {
            return null;
        }
        final String fileName = String.format("%s_table_%d.csv", namePrefix, index);
        try {
            final Path path = resolveInTempDirectory(fileName);
            try (CSVWriter csvWriter = new CSVWriter(Files.newBufferedWriter(path))) {
                if (table.hasHeader()) {
                    csvWriter.writeNext(table.getHeader().getCells().toArray(new String[0]));
                }
                if (CollectionUtils.isNotEmpty(table.getRows())) {
                    table.getRows().forEach(row -> csvWriter.writeNext(row.getCells().toArray(new String[0])));
                }
            }
            return addCsvAttachment(tc, service, fileName, path);
        } catch (Exception e) {
            logger.error("Could not create CSV attachment", e);
            return null;
        }
    }

    /**
     * Records a reference to another test case as a small JSON-like file named shared-step-<id>
     * with content type shared/json, reusing an existing attachment of that name.
     */
    public static Attachment sharedStepAttachment(final TestCase testCase,
                                                  final TestCaseService service,
                                                  final MigrationLogger logger,
                                                  final String testCaseId) {
        try {
            final String sharedStepFileName = String.format("shared-step-%s", testCaseId);
            final Path path = resolveInTempDirectory(sharedStepFileName);
            try (Writer writer = new BufferedWriter(Files.newBufferedWriter(path))) {
                // The id is written without quotes, so id 42 gives {"testCaseId": 42}, which is
                // valid JSON when the id is a number.
                writer
                        .append("{")
                        .append(String.format("\"testCaseId\": %s", testCaseId))
                        .append("}");
            }
            // The name has no extension, so the content type is given explicitly instead of being
            // guessed.
            return findOrCreateAttachmentByNameAndContentType(
                    testCase,
                    service,
                    sharedStepFileName,
                    "shared/json",
                    path);
        } catch (Exception e) {
            logger.error("Could not create shared step attachment", e);
            return null;
        }
    }

    /**
     * Saves markdown text as <fileName>.md and returns an existing attachment of that name or
     * uploads it as text/markdown; unlike createMarkdownAttachment it goes through a temporary
     * file.
     */
    public static Attachment mdStepAttachment(final TestCase testCase,
                                              final TestCaseService service,
                                              final MigrationLogger logger,
                                              final String mdContent,
                                              final String fileName) {
        try {
            final String mdFileName = String.format("%s.md", fileName);
            final Path path = resolveInTempDirectory(mdFileName);
            try (Writer writer = new BufferedWriter(Files.newBufferedWriter(path))) {
                writer.append(mdContent);
            }
            return findOrCreateAttachmentByNameAndContentType(
                    testCase,
                    service,
                    mdFileName,
                    "text/markdown",
                    path);
        } catch (Exception e) {
            logger.error("Could not create md step attachment", e);
            return null;
        }
    }

    /**
     * Saves a code snippet as <prefix>_code_<index>.txt and uploads it with replace-or-create, so
     * the latest snippet for a prefix and index replaces the earlier one; blank code yields null.
     */
    public static Attachment codeToAttachment(final TestCase testCase, final TestCaseService service,
                                              final MigrationLogger logger, final String code,
                                              final String namePrefix, final int index) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        // For prefix tc and index 0 the name is tc_code_0.txt.
        final String fileName = String.format("%s_code_%d.txt", namePrefix, index);
        try {
            final Path path = resolveInTempDirectory(fileName);
            try (Writer writer = new BufferedWriter(Files.newBufferedWriter(path))) {
                writer.append(code);
            }
            return replaceOrCreateAttachment(testCase, service, fileName, path);
        } catch (Exception e) {
            logger.error("Could not create txt attachment with code", e);
            return null;
        }
    }

    /**
     * Stores raw bytes as <name>.png and returns the same-named test case attachment or a new
     * upload. Zero bytes give null; other failures, including null content, throw
     * MigrationException.
     */
    public static Attachment getAttachmentFromBytes(
            final TestCase tc,
            final TestCaseService service,
            final byte[] content,
            final String name) {
        try {
            if (content.length == 0) {
                return null;
            }
            // The suffix is appended unconditionally, so name shot.png becomes shot.png.png, and
            // the MIME guess follows that final suffix.
            final String pngFileName = getPngName(name);
            final Path path = resolveInTempDirectory(pngFileName);
            Files.write(path, content);
            return findOrCreateAttachment(tc, service, pngFileName, path);
        } catch (Exception e) {
            throw new MigrationException(String.format("Cannot create attachment for filename %s:", name), e);
        }
    }

    /**
     * Shared-step variant of the byte upload, reusing a same-named shared step attachment when
     * present.
     */
    public static SharedStepAttachment getAttachmentFromBytes(
            final SharedStep ss,
            final SharedStepScenarioService service,
            final byte[] content,
            final String name) {
        try {
            if (content.length == 0) {
                return null;
            }
            final String pngFileName = getPngName(name);
            final Path path = resolveInTempDirectory(pngFileName);
            Files.write(path, content);
            return findOrCreateAttachment(ss, service, pngFileName, path);
        } catch (Exception e) {
            throw new MigrationException(String.format("Cannot create attachment for filename %s:", name), e);
        }
    }

    /**
     * Scenario-service variant of the byte upload, with the same null, find-or-create and
     * exception rules.
     */
    public static TestCaseAttachment getAttachmentFromBytes(
            final TestCase tc,
            final TestCaseScenarioService service,
            final byte[] content,
            final String name) {
        try {
            if (content.length == 0) {
                return null;
            }
            final String pngFileName = getPngName(name);
            final Path path = resolveInTempDirectory(pngFileName);
            Files.write(path, content);
            return findOrCreateAttachment(tc, service, pngFileName, path);
        } catch (Exception e) {
            throw new MigrationException(String.format("Cannot create attachment for filename %s:", name), e);
        }
    }

    /**
     * For name step1 this gives step1.png.
     */
    private static String getPngName(final String name) {
        return String.format("%s.png", name);
    }
}
