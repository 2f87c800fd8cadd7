/*
 * Writes uploaded streams to the CDN bucket through S3Repository, deletes through the S3Client
 * directly, and builds every key and URL from the same normalised folder form, so "vendor",
 * "/vendor" and "vendor/" all name one folder. storeFile returns only the file name; callers keep
 * it and later pass it, with the same folder, to getFileUrl, getFilePath or deleteFile.
 * isStoredUrl and fileBaseNameFromUrl go the other way, stripping the configured retrieve location
 * and folder from a URL.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.common.exception.model.FileUploadException;
import com.cyralor.onerx.service.repository.S3Repository;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Locale;

import javax.annotation.Resource;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;

/**
 * Uploaded images (logos, profile pictures, prescription headers, signatures...) kept in the CDN bucket under a
 * folder such as "/vendor/", and their public URLs: file.upload.retrieve.location + folder + file name.
 */
@Component(FileStorageComponent.BEAN_NAME)
public class FileStorageComponent {

    private static final Logger log = LogManager.getLogger(FileStorageComponent.class);

    public static final String BEAN_NAME = "fileStorageComponent";

    @Value("${file.upload.retrieve.location}")
    private String retrieveLocation;

    @Value("${aws.cdn.bucket.name}")
    private String cdnBucketName;

    @Resource(name = S3Repository.BEAN_NAME)
    private S3Repository s3Repository;

    @Autowired
    private S3Client s3Client;

    /**
     * Stores the upload in the folder as nameToSave plus the uploaded file's extension (lower case) and returns that
     * file name. Refused when there is nothing to store or the stored object cannot be found afterwards.
     */
    public String storeFile(final InputStream uploadedInputStream, final FormDataContentDisposition fileDetail,
            final String nameToSave, final String folder) throws FileUploadException {
        // getName drops any directory part of the requested name, so "a/b" is saved as "b" inside
        // the folder.
        final String baseName = FilenameUtils.getName(StringUtils.trimToEmpty(nameToSave));
        if (uploadedInputStream == null || StringUtils.isBlank(baseName)) {
            throw new FileUploadException("No file to store.");
        }
        // Only the extension comes from the uploaded name: "Scan.PDF" saved as "rx123" becomes
        // "rx123.pdf"; no extension leaves the name as it is.
        final String extension = fileDetail == null ? ""
                : FilenameUtils.getExtension(StringUtils.trimToEmpty(fileDetail.getFileName())).toLowerCase(Locale.ROOT);
        final String fileName = StringUtils.isBlank(extension) ? baseName : baseName + "." + extension;
        final String key = key(fileName, folder);
        try {
            // The whole upload is read into memory so an empty file can be refused and the
            // repository gets a byte array.
            final byte[] content = IOUtils.toByteArray(uploadedInputStream);
            if (content.length == 0) {
                throw new FileUploadException("The uploaded file is empty.");
            }
            // Guessed from the final name's extension, with the repository's default when the
            // extension is not known.
            final String contentType = StringUtils.defaultIfBlank(URLConnection.guessContentTypeFromName(fileName),
                    S3Repository.DEFAULT_CONTENT_TYPE);
            s3Repository.uploadFiletoS3(content, key, contentType, cdnBucketName);
        } catch (final IOException | RuntimeException e) {
            log.error("Could not store file {}", key, e);
            throw new FileUploadException("Could not store file " + fileName);
        }
        // A second call to the bucket confirms the key exists before the name is handed back.
        if (!s3Repository.isBucketKeyExist(cdnBucketName, key)) {
            throw new FileUploadException("File " + fileName + " was not stored.");
        }
        return fileName;
    }

    /** The public URL of a stored file; a value that already is a URL is returned as it is, a blank one as null. */
    public String getFileUrl(final String fileName, final String folder) {
        if (StringUtils.isBlank(fileName)) {
            return null;
        }
        if (StringUtils.startsWithAny(fileName.toLowerCase(Locale.ROOT), "http://", "https://")) {
            return fileName;
        }
        return folderUrl(folder) + fileName;
    }

    /** Where the stored file (a file name or its URL) can be read from, e.g. to embed it in a PDF. */
    public String getFilePath(final String file, final String folder) {
        // getName strips any path, so a full stored URL such as ".../vendor/a.png" is rebuilt from
        // "a.png" for the given folder.
        return getFileUrl(FilenameUtils.getName(StringUtils.trimToEmpty(file)), folder);
    }

    /** Whether the URL is one of this storage's URLs for the folder. */
    public boolean isStoredUrl(final String url, final String folder) {
        // Besides the folder prefix the URL must end in a non-empty base name, so the bare folder
        // URL does not count.
        return StringUtils.isNotBlank(url) && url.startsWith(folderUrl(folder))
                && StringUtils.isNotBlank(FilenameUtils.getBaseName(url));
    }

    /** The file name without extension of a stored URL, e.g. ".../user/abc.png" gives "abc". */
    public String fileBaseNameFromUrl(final String url, final String folder) {
        // A URL outside the folder keeps its full text after removeStart, and the base name of its
        // last segment is returned.
        return FilenameUtils.getBaseName(StringUtils.removeStart(StringUtils.trimToEmpty(url), folderUrl(folder)));
    }

    /** Deletes the file from the folder; a blank name is ignored and a failure is only logged. */
    public void deleteFile(final String fileName, final String folder) {
        final String name = FilenameUtils.getName(StringUtils.trimToEmpty(fileName));
        if (StringUtils.isBlank(name)) {
            return;
        }
        final String key = key(name, folder);
        try {
            // Deleted without first checking that the key exists.
            s3Client.deleteObject(DeleteObjectRequest.builder().bucket(cdnBucketName).key(key).build());
        } catch (final RuntimeException e) {
            log.warn("Could not delete file {}", key, e);
        }
    }

    /** The bucket key: the folder without its leading slash, then the name ("vendor/logo.png"). */
    private static String key(final String fileName, final String folder) {
        // Folder "/vendor" and "logo.png" give "vendor/logo.png"; no folder gives plain
        // "logo.png".
        return StringUtils.removeStart(normalise(folder), "/") + fileName;
    }

    private String folderUrl(final String folder) {
        // A trailing slash on the location is dropped, so a location ending in "/" and folder
        // "user" join with a single slash before "user/".
        return StringUtils.removeEnd(StringUtils.trimToEmpty(retrieveLocation), "/") + normalise(folder);
    }

    /** The folder with a slash at both ends; "/" for none. */
    private static String normalise(final String folder) {
        // strip removes any number of slashes at both ends, so "//vendor//" becomes "/vendor/".
        final String trimmed = StringUtils.strip(StringUtils.trimToEmpty(folder), "/");
        return trimmed.isEmpty() ? "/" : "/" + trimmed + "/";
    }
}
