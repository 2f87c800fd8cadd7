/*
 * Spring bean that callers reach by BEAN_NAME; it keeps no state and hands out a new CallAttempt
 * on every call.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.model.order.CallAttempt;
import com.cyralor.onerx.service.entity.PrescriptionEntity;

import org.springframework.stereotype.Component;

/**
 * Builds the call attempt that the order status webhook carries when a doctor's call to the
 * patient was missed.
 */
@Component(CallAttemptComponent.BEAN_NAME)
public class CallAttemptComponent {

    public static final String BEAN_NAME = "callAttemptComponent";

    /** The missed attempt of the prescription's latest call. CallAttempt has no members yet. */
    public CallAttempt forMissedAttempt(final PrescriptionEntity prescription) {
        // A fresh object each time, so one caller filling it cannot affect another.
        return new CallAttempt();
    }
}
