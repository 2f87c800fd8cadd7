-- Seed data a first local run needs, applied after schema.sql at every start (spring.sql.init).
-- INSERT IGNORE leaves rows that already exist (same key) untouched, so every statement may run again.

-- The platform's own vendor: users of vendor "ROOT" administer all vendors.
INSERT IGNORE INTO vendors (id, name, is_active, created_time_millis)
VALUES ('ROOT', 'ROOT', b'1', FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000));

-- One entry for each one-time list the prescription pages need to offer a choice: name is what is shown,
-- value what is stored on the prescription. The values are the codes the code itself names:
-- frequency "d" and preference "am" (PrescriptionController.getFrequencyUnit / getPreferenceUnit for
-- OD/BD/TDS and "AFTER MEAL"), the morning-afternoon-night dose schedule "1-0-1", and the hold reason
-- "Patient requested to call later" (PrescriptionComponent). Ids are given so that a rerun inserts nothing.
INSERT IGNORE INTO onetimes (id, list_name, name, value) VALUES
    (1, 'frequencies', 'Daily', 'd'),
    (2, 'dosages', '1-0-1', '1-0-1'),
    (3, 'preferences', 'After Meal', 'am'),
    (4, 'order.hold.reason', 'Patient requested to call later', 'Patient requested to call later');

-- The first administrator, for local runs: admin@onerx.local / Admin@12345. The password is stored as AesUtil
-- stores every user's: AES/GCM under the local onerx.aes.key of application.properties.
INSERT IGNORE INTO users (id, vendor_id, name, email, mobile, password, role_name, status, email_verified,
                          mobile_verified, created_time_millis, last_password_change_time_millis)
VALUES ('onerx-admin', 'ROOT', '1Rx Admin', 'admin@onerx.local', '9000000001',
        'PrVY/kBjRU68rC8N41G6lxA45JM2G+sQ3HIIcfYLRVVpjOIicyzt', 'ONE_RX_ADMIN', b'1', b'1', b'0',
        FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000), FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000));
INSERT IGNORE INTO otp (id, user_id) VALUES (1, 'onerx-admin');
