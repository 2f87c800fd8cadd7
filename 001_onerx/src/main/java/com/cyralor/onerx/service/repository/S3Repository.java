/*
 * Handles object storage through the AWS SDK: presigned GET and PUT URLs, existence checks by HEAD
 * request, direct JSON puts, and byte uploads. Byte uploads do not use S3Client; uploadToS3 first
 * presigns a PUT URL and then sends the bytes to it over OkHttp. The default bucket serves the
 * single-key reads, existence checks, JSON puts and presigned PUT URLs. CDN uploads go to a second
 * bucket under a key prefixed with cdn. uploadFiletoS3 and generateGetPresignedUrlForBucket fall
 * back to that CDN bucket when given a blank bucket name.
 */
package com.cyralor.onerx.service.repository;

import java.io.IOException;
import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Repository;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedGetObjectRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedPutObjectRequest;
import software.amazon.awssdk.services.s3.presigner.model.PutObjectPresignRequest;

@Repository(S3Repository.BEAN_NAME)
public class S3Repository {

    private static final Logger log = LogManager.getLogger(S3Repository.class);

    public static final String BEAN_NAME = "s3Repository";
    /**
     * Prepended to CDN upload keys with no separator, so key /logo.png is stored as cdn/logo.png
     * and key logo.png as cdnlogo.png.
     */
    public static final String CDN = "cdn";

    @Value("${aws.bucket.name}")
    private String bucketName;

    /**
     * Lifetime in minutes of every presigned URL, GET and PUT alike. It is 60 when the property is
     * unset.
     */
    @Value("${aws.presigned.s3.url.duration.minutes:60}")
    private int duration;

    @Value("${aws.cdn.bucket.name}")
    private String cdnBucketName;

    @Autowired
    private S3Client s3Client;

    @Autowired
    private S3Presigner s3Presigner;

    /**
     * Sends upload bytes to the presigned PUT URLs.
     */
    @Autowired
    public OkHttpClient okHttpClient;

    /**
     * Content type used by the two-argument CDN upload.
     */
    public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    /**
     * Targets the default bucket, not the CDN bucket.
     */
    public String generateGetPresignedUrl(final String bucketKey) {
        return generateGetPresignedUrl(bucketName, bucketKey);
    }

    public String generateGetPresignedUrl(final String bucket, final String bucketKey) {
        // A HEAD request runs first, so a missing key, or a check that fails, yields null instead
        // of a URL. Each call therefore costs one extra round trip.
        if (!isBucketKeyExist(bucket, bucketKey)) {
            return null;
        }
        GetObjectRequest getObjectRequest = GetObjectRequest.builder()
                .bucket(bucket)
                .key(bucketKey)
                .build();

        GetObjectPresignRequest presignRequest = GetObjectPresignRequest.builder()
                .signatureDuration(Duration.ofMinutes(duration))
                .getObjectRequest(getObjectRequest)
                .build();

        PresignedGetObjectRequest presignedRequest = s3Presigner.presignGetObject(presignRequest);
        return presignedRequest.url().toString();
    }

    public boolean isBucketKeyExist(final String bucketKey) {
        return isBucketKeyExist(bucketName, bucketKey);
    }

    /**
     * Any exception from headObject returns false, not only a missing key; for example, an access
     * error is reported the same way as an absent object.
     */
    public boolean isBucketKeyExist(final String bucket, final String bucketKey) {
        try {
            HeadObjectRequest headObjectRequest = HeadObjectRequest.builder()
                    .bucket(bucket)
                    .key(bucketKey)
                    .build();
            HeadObjectResponse headResponse = s3Client.headObject(headObjectRequest);
            log.debug("Bucket key found. {}", headResponse.hasMetadata());
            return true;
        } catch (Exception e) {
            log.error("Object key not found {}", bucketKey);
            return false;
        }
    }

    public String generatePutPresignedUrl(final String key) {
        return getPresignedPutUrl(key, bucketName);
    }

    /**
     * Writes straight through S3Client to the default bucket as application/json. Unlike the byte
     * uploads there is no presign or OkHttp step, and SDK exceptions propagate to the caller.
     */
    public void putJsonObject(final String key, final String json) {
        s3Client.putObject(
                PutObjectRequest.builder()
                        .bucket(bucketName)
                        .key(key)
                        .contentType("application/json")
                        .build(),
                RequestBody.fromString(json)
        );
    }

    /**
     * Only the bucket and key are signed, with no content type. The bucketName parameter shadows
     * the field, so the caller chooses the bucket.
     */
    private String getPresignedPutUrl(String key, String bucketName) {
        log.info("Generating pre signed url for bucket {} and key {}", bucketName, key);
        PutObjectRequest.Builder putObjectRequestBuilder = PutObjectRequest.builder()
                .bucket(bucketName)
                .key(key);

        PutObjectRequest putObjectRequest = putObjectRequestBuilder.build();

        PutObjectPresignRequest presignRequest = PutObjectPresignRequest.builder()
                .signatureDuration(Duration.ofMinutes(duration))
                .putObjectRequest(putObjectRequest)
                .build();

        PresignedPutObjectRequest presignedRequest = s3Presigner.presignPutObject(presignRequest);
        return presignedRequest.url().toString();
    }

    public void uploadCdnFiletoS3(final byte[] payload, final String key) throws IOException {
        uploadCdnFiletoS3(payload, key, DEFAULT_CONTENT_TYPE);
    }

    public void uploadCdnFiletoS3(final byte[] payload, final String key, final String contentType) throws IOException {
        log.info("Uploading file to S3. cdnBucketName {}, key {}, contentType {}", cdnBucketName, key, contentType);
        // The cdn prefix is added only here; uploadFiletoS3 does not add it.
        uploadToS3(payload, CDN + key, contentType, cdnBucketName);
    }

    public void uploadFiletoS3(final byte[] payload, final String key, final String contentType, final String bucket) throws IOException {
        // A null or blank bucket falls back to the CDN bucket. A given name is trimmed, so " docs
        // " targets docs.
        String targetBucket = (bucket != null && !bucket.trim().isEmpty())
                ? bucket.trim()
                : cdnBucketName;
        uploadToS3(payload, key, contentType, targetBucket);
    }

    private void uploadToS3(final byte[] payload, final String key, final String contentType, final String bucket) throws IOException {
        log.info("Uploading file to S3. bucket {}, key {}, contentType {}", bucket, key, contentType);
        String url;
        try {
            // Presign failures are logged and rethrown unchanged, before any HTTP request is made.
            url = getPresignedPutUrl(key, bucket);
        } catch (Exception e) {
            log.error("error while generating presigned Url", e);
            throw e;
        }

        // The content type string is parsed into the request's media type, and the payload bytes
        // are sent as they are.
        okhttp3.RequestBody body = okhttp3.RequestBody.create(MediaType.parse(contentType), payload);
        Request request = new Request
                .Builder()
                .url(url)
                .method(HttpMethod.PUT.name(), body)
                .build();

        // A non-2xx status is reported to the caller as an IOException.
        // Try-with-resources closes the response either way.
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                log.info("File uploaded successfully to bucket {}", bucket);
            } else {
                throw new IOException("Upload to S3 failed with status " + response.code());
            }
        } catch (IOException e) {
            // This also catches the IOException thrown above for a non-success status, so network
            // errors and rejected uploads are both logged here and rethrown.
            log.error("error while uploading file to S3", e);
            throw e;
        }
    }

    /**
     * Unlike generateGetPresignedUrl(bucket, key), a blank bucket falls back to the CDN bucket
     * here. The existence check still applies, so a missing key gives null.
     */
    public String generateGetPresignedUrlForBucket(final String bucket, final String key) {
        String targetBucket = (bucket != null && !bucket.trim().isEmpty())
                ? bucket.trim()
                : cdnBucketName;
        return generateGetPresignedUrl(targetBucket, key);
    }
}
