/*
 * Builds three AWS SDK clients from settings: an S3 client, an S3 presigner and a Lambda client.
 * All use the same region and a static provider built from the configured key pair, and each may
 * be pointed at another endpoint. The S3 client and the presigner take the same endpoint and the
 * same S3Configuration, so presigned URLs address the store the client uses.
 */
package com.cyralor.onerx.service.config;

import java.net.URI;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;

/**
 * The S3 clients that S3Repository uses, and the Lambda client of LambdaRepository and ReportRequestComponent.
 * Endpoints, region, keys and path-style access come from the settings; a blank endpoint leaves the SDK's own.
 */
@Configuration
public class AwsConfig {

    /**
     * There is no default, so the application fails to start when this is unset.
     */
    @Value("${aws.region}")
    private String region;

    @Value("${aws.access.key}")
    private String accessKey;

    @Value("${aws.secret.key}")
    private String secretKey;

    @Value("${aws.s3.endpoint:}")
    private String s3Endpoint;

    /**
     * When true, the bucket goes in the URL path rather than in the host name.
     */
    @Value("${aws.s3.path.style.access:false}")
    private boolean pathStyleAccess;

    @Value("${aws.lambda.endpoint:}")
    private String lambdaEndpoint;

    @Bean
    public S3Client s3Client() {
        final var builder = S3Client.builder().region(Region.of(region)).credentialsProvider(credentials())
                .serviceConfiguration(s3Configuration());
        // hasText treats the empty default as absent, so the SDK picks the endpoint from the
        // region.
        if (StringUtils.hasText(s3Endpoint)) {
            builder.endpointOverride(URI.create(s3Endpoint));
        }
        return builder.build();
    }

    @Bean
    public S3Presigner s3Presigner() {
        final var builder = S3Presigner.builder().region(Region.of(region)).credentialsProvider(credentials())
                .serviceConfiguration(s3Configuration());
        // Uses the same override as s3Client, so presigned URLs point where uploads go.
        if (StringUtils.hasText(s3Endpoint)) {
            builder.endpointOverride(URI.create(s3Endpoint));
        }
        return builder.build();
    }

    @Bean
    public LambdaClient lambdaClient() {
        final var builder = LambdaClient.builder().region(Region.of(region)).credentialsProvider(credentials());
        if (StringUtils.hasText(lambdaEndpoint)) {
            builder.endpointOverride(URI.create(lambdaEndpoint));
        }
        return builder.build();
    }

    /**
     * Creates a new provider with fixed keys on each call; each client gets its own.
     */
    private StaticCredentialsProvider credentials() {
        return StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey));
    }

    /**
     * Built separately for the client and the presigner, with identical settings.
     */
    private S3Configuration s3Configuration() {
        // Unchunked uploads: over http the SDK would otherwise send aws-chunked bodies, which s3rver stores
        // as they come (chunk signatures included) and whose checksum then fails.
        return S3Configuration.builder().pathStyleAccessEnabled(pathStyleAccess).chunkedEncodingEnabled(false).build();
    }
}
