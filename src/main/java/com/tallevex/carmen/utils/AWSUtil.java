package com.tallevex.carmen.utils;

import android.content.Context;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.typesafe.config.ConfigFactory;

/**
 * The S3 uploader for profile and group pictures. The storage endpoint is the "aws.s3.endpoint"
 * setting; buckets are addressed in the path (endpoint/bucket/key), where CarmenApp's picture URLs
 * read them back.
 */
public class AWSUtil {

    private static TransferUtility transferUtility;

    public static synchronized TransferUtility getTransferUtility(Context context) {
        if (transferUtility == null) {
            AmazonS3Client s3Client = new AmazonS3Client(new AnonymousAWSCredentials());
            s3Client.setEndpoint(ConfigFactory.load().getString("aws.s3.endpoint"));
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            transferUtility = TransferUtility.builder()
                    .context(context.getApplicationContext())
                    .s3Client(s3Client)
                    .build();
        }
        return transferUtility;
    }
}
