package com.cyralor.onerx.fraud.service.model;

/**
 * A face the quality gate found (QualityGate). Its fields are not read by any caller yet.
 */
public class DetectedFace {
}
