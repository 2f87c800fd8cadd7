/*
 * Wraps a message and the user's stored mobile number in an SMSMessage. The number is used as
 * stored, with no checks, and the entity must not be null.
 */
package com.cyralor.onerx.service.mapper;

import com.cyralor.onerx.service.entity.UserEntity;
import com.cyralor.onerx.service.pojo.SMSMessage;

import org.springframework.stereotype.Component;

/**
 * Builds the SMS sent to a user: the text goes to the user's registered mobile number.
 */
@Component(SmsMapper.BEAN_NAME)
public class SmsMapper {

    public static final String BEAN_NAME = "smsMapper";

    /**
     * The message is sent as given, to the mobile number stored on the user.
     */
    public SMSMessage toSmsMessage(final UserEntity entity, final String message) {
        return new SMSMessage(entity.getMobile(), message);
    }
}
