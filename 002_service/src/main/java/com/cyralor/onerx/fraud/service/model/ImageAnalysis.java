package com.cyralor.onerx.fraud.service.model;

/**
 * The analysis of one image (VerifyImagesResponse). Its fields are not read by any caller yet.
 */
public class ImageAnalysis {
}
