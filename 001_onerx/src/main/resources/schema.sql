-- MariaDB schema of the service, applied at every start (spring.sql.init); each statement may run again.
-- One table per JPA entity (the class is named above each), then the tables only native SQL uses.

-- service.entity.earning.DoctorMonthlyPayoutEntity
CREATE TABLE IF NOT EXISTS doctor_monthly_payout (
    id INT AUTO_INCREMENT PRIMARY KEY,
    vendor_id VARCHAR(255) NOT NULL,
    doctor_id VARCHAR(255) NOT NULL,
    year_month_key VARCHAR(7) NOT NULL,
    approved_count INT NOT NULL,
    video_count INT NOT NULL,
    rate_spec VARCHAR(255) NOT NULL,
    payout DECIMAL(12, 2) NOT NULL,
    hour_detail TEXT,
    paid_by VARCHAR(255) NOT NULL,
    paid_time_millis BIGINT NOT NULL,
    UNIQUE KEY uk_doctor_monthly_payout (vendor_id, doctor_id, year_month_key)
);

-- service.entity.earning.DoctorMonthlyPayoutHistoryEntity
CREATE TABLE IF NOT EXISTS doctor_monthly_payout_history (
    id INT AUTO_INCREMENT PRIMARY KEY,
    vendor_id VARCHAR(255) NOT NULL,
    doctor_id VARCHAR(255) NOT NULL,
    year_month_key VARCHAR(7) NOT NULL,
    approved_count INT NOT NULL,
    video_count INT NOT NULL,
    rate_spec VARCHAR(255) NOT NULL,
    payout DECIMAL(12, 2) NOT NULL,
    hour_detail TEXT,
    paid_by VARCHAR(255) NOT NULL,
    paid_time_millis BIGINT NOT NULL,
    undone_by VARCHAR(255) NOT NULL,
    undone_time_millis BIGINT NOT NULL
);

-- ====================================================================================================
-- Vendors and their settings
-- ====================================================================================================

-- service.entity.VendorEntity
CREATE TABLE IF NOT EXISTS vendors (
    id                                VARCHAR(255) NOT NULL PRIMARY KEY,
    name                              VARCHAR(255),
    is_active                         TINYINT(1) NOT NULL DEFAULT 0,
    created_time_millis               BIGINT NOT NULL DEFAULT 0,
    onerx_api_key                     VARCHAR(255),
    use_async_doctor_assignment       BIT(1) NOT NULL DEFAULT b'0',
    has_dedicated_doctor_pool         BIT(1),
    full_fledge_consultation          BIT(1),
    concurrent_doctors                INT,
    hold_count_threshold              INT,
    before_hold_call_count_threshold  INT NOT NULL DEFAULT 0,
    max_hold_time_millis              INT NOT NULL DEFAULT 0,
    max_block_time_millis             INT NOT NULL DEFAULT 0,
    rx_notification_interval          INT NOT NULL DEFAULT 0,
    delay_after_hold_time_millis      BIGINT NOT NULL DEFAULT 0,
    immediate_unblock                 BIT(1) NOT NULL DEFAULT b'0',
    allow_cancel_after_hold_limit     BIT(1) NOT NULL DEFAULT b'0',
    allow_cancel_after_dr_unavailable BIT(1) NOT NULL DEFAULT b'0',
    hold_orders_after_dr_working_hour BIT(1) NOT NULL DEFAULT b'0',
    dr_working_hour_from              VARCHAR(255),
    dr_working_hour_to                VARCHAR(255),
    allow_rejection                   BIT(1) NOT NULL DEFAULT b'0',
    allow_add_new_medicine            BIT(1) NOT NULL DEFAULT b'0',
    allow_rx_reassign                 BIT(1) NOT NULL DEFAULT b'0',
    show_wrap_up_timer                BIT(1) NOT NULL DEFAULT b'0',
    vendors_own_c2c_partner_enabled   BIT(1) NOT NULL DEFAULT b'0',
    whitelist_ip_addresses            VARCHAR(1000),
    sip_calling_enabled               BIT(1) NOT NULL DEFAULT b'0',
    sip_calling_caller_ids            VARCHAR(1000),
    sip_gateway_name                  VARCHAR(255),
    logo                              VARCHAR(255),
    logo_prescription                 VARCHAR(255),
    vc_background_image               VARCHAR(255),
    medicine_search_end_point_config  TEXT,
    procedure_search_end_point_config TEXT
);
-- SqlRepository's vendor search reads is_active as text: "1" / "0" (also on a database an earlier start made).
ALTER TABLE vendors MODIFY is_active TINYINT(1) NOT NULL DEFAULT 0;

-- service.entity.VendorAuthServerConfigEntity
CREATE TABLE IF NOT EXISTS vendor_auth_server_config (
    id        BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    vendor_id VARCHAR(255),
    auth_url  VARCHAR(1000)
);

-- service.entity.VendorClickToCallConfigurationEntity
CREATE TABLE IF NOT EXISTS vendor_click_to_call_configuration (
    id                   BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    vendor_id            VARCHAR(255),
    calling_partner      VARCHAR(255),
    caller_id            VARCHAR(255),
    caller_ids           VARCHAR(1000),
    gateway_name         VARCHAR(255),
    vendor_c2c_end_point VARCHAR(1000),
    is_primary           BIT(1),
    create_time_millis   BIGINT,
    update_time_millis   BIGINT
);

-- service.entity.VendorPropertiesEntity
CREATE TABLE IF NOT EXISTS vendor_properties (
    id             BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    vendor_id      VARCHAR(255),
    property_name  VARCHAR(255),
    property_code  VARCHAR(255),
    property_value TEXT
);

-- service.entity.VendorApiKeyHistoryEntity
CREATE TABLE IF NOT EXISTS vendor_api_key_history (
    id         BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    vendor_id  VARCHAR(255),
    api_key    VARCHAR(255),
    created_at DATETIME(6)
);

-- service.entity.VendorSecretHistoryEntity
CREATE TABLE IF NOT EXISTS vendor_secret_history (
    id         BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    vendor_id  VARCHAR(255),
    secret     VARCHAR(255),
    created_at DATETIME(6)
);

-- service.entity.WebhookConfigurationEntity
CREATE TABLE IF NOT EXISTS webhook_configurations (
    id                                 BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    vendor_id                          VARCHAR(255),
    webhook_url_for_prescription_start VARCHAR(1000),
    webhook_url_for_prescription_end   VARCHAR(1000),
    order_flow_enabled                 BIT(1),
    order_webhook_endpoint             VARCHAR(1000),
    order_status_webhook_endpoint      VARCHAR(1000),
    file_upload                        BIT(1) NOT NULL DEFAULT b'0',
    file_upload_attribute_name         VARCHAR(255),
    allow_new_medicines_in_webhook     BIT(1) NOT NULL DEFAULT b'0',
    auth_headers                       TEXT,
    secret                             VARCHAR(255)
);

-- service.entity.VendorPreventiveCareEntity
CREATE TABLE IF NOT EXISTS vendor_preventive_care (
    id        BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    vendor_id VARCHAR(255),
    gender    VARCHAR(255),
    min_age   INT,
    max_age   INT,
    category  VARCHAR(255),
    name      VARCHAR(255)
);

-- service.entity.earning.VendorPayoutRateEntity
CREATE TABLE IF NOT EXISTS vendor_payout_rate (
    id                   INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    vendor_id            VARCHAR(255) NOT NULL,
    effective_from_month VARCHAR(7) NOT NULL,
    rate_spec            VARCHAR(255) NOT NULL,
    note                 VARCHAR(255),
    create_by            VARCHAR(255),
    create_time_millis   BIGINT,
    update_by            VARCHAR(255),
    update_time_millis   BIGINT,
    UNIQUE KEY uk_vendor_payout_rate (vendor_id, effective_from_month)
);

-- ====================================================================================================
-- Users, sign-in and one-time codes
-- ====================================================================================================

-- service.entity.UserEntity
CREATE TABLE IF NOT EXISTS users (
    id                               VARCHAR(255) NOT NULL PRIMARY KEY,
    vendor_id                        VARCHAR(255),
    vendor_uid                       VARCHAR(255),
    name                             VARCHAR(255),
    email                            VARCHAR(255),
    mobile                           VARCHAR(255),
    password                         VARCHAR(1000),
    recent_passwords                 TEXT,
    role_name                        VARCHAR(255),
    status                           BIT(1),
    profile_pic                      VARCHAR(255),
    assigned_doctor                  VARCHAR(255),
    mfa_secret                       VARCHAR(255),
    mfa_verified                     BIT(1),
    email_verified                   BIT(1) NOT NULL DEFAULT b'0',
    mobile_verified                  BIT(1) NOT NULL DEFAULT b'0',
    created_time_millis              BIGINT,
    last_login_time_millis           BIGINT,
    last_password_change_time_millis BIGINT
);
-- New users are active (also on a database an earlier start made).
ALTER TABLE users ALTER COLUMN status SET DEFAULT b'1';

-- service.entity.OtpEntity
CREATE TABLE IF NOT EXISTS otp (
    id                                         BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    user_id                                    VARCHAR(255),
    login_otp                                  VARCHAR(255),
    login_otp_validity_millis                  BIGINT,
    login_otp_resend_count                     INT,
    login_otp_resend_time_millis               BIGINT,
    email_verification_otp                     VARCHAR(255),
    email_verification_otp_validity_millis     BIGINT,
    email_verification_otp_resend_count        INT,
    email_verification_otp_resend_time_millis  BIGINT,
    mobile_verification_otp                    VARCHAR(255),
    mobile_verification_otp_validity_millis    BIGINT,
    mobile_verification_otp_resend_count       INT,
    mobile_verification_otp_resend_time_millis BIGINT
);

-- service.entity.otp.OtpVerificationEntity
CREATE TABLE IF NOT EXISTS otp_verification (
    id                   BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    user_id              VARCHAR(255),
    identifier           VARCHAR(255),
    purpose              VARCHAR(255),
    otp                  VARCHAR(255),
    expiry_time_millis   BIGINT,
    verified_time_millis BIGINT,
    create_time_millis   BIGINT
);

-- service.entity.verification.VerificationLinkEntity
CREATE TABLE IF NOT EXISTS verification_links (
    id                   BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    user_id              VARCHAR(255),
    purpose              VARCHAR(255),
    token                VARCHAR(255),
    expiry_time_millis   BIGINT,
    consumed_time_millis BIGINT,
    create_time_millis   BIGINT
);

-- service.entity.BlackListEntity
CREATE TABLE IF NOT EXISTS black_list_tokens (
    jti    VARCHAR(255) NOT NULL PRIMARY KEY,
    expiry BIGINT
);

-- ====================================================================================================
-- Doctors
-- ====================================================================================================

-- service.entity.DoctorEntity
CREATE TABLE IF NOT EXISTS doctors (
    id                  VARCHAR(255) NOT NULL PRIMARY KEY,
    remote_doctor_id    VARCHAR(255),
    onboard_doctor_id   VARCHAR(255),
    vendor_id           VARCHAR(255),
    first_name          VARCHAR(255),
    middle_name         VARCHAR(255),
    last_name           VARCHAR(255),
    email               VARCHAR(255),
    phone               VARCHAR(255),
    speciality          VARCHAR(255),
    gender              VARCHAR(255),
    education           VARCHAR(255),
    dob_millis          BIGINT,
    registration_no     VARCHAR(255),
    hpr_id              VARCHAR(255),
    hpr_verified        BIT(1),
    clinic_name         VARCHAR(255),
    clinic_address      VARCHAR(255),
    address             VARCHAR(255),
    employment_type     VARCHAR(255),
    joining_date_ms     BIGINT,
    last_working_day_ms BIGINT,
    available_from_time VARCHAR(255),
    available_to_time   VARCHAR(255),
    leave_from          DATETIME(6),
    leave_to            DATETIME(6),
    profile_pic         VARCHAR(255),
    kyc_photo_url       VARCHAR(255),
    bank_details        TEXT,
    status              BIT(1),
    block_order         BIT(1),
    sip_enabled         BIT(1),
    agent_id            VARCHAR(255),
    agent_username      VARCHAR(255),
    agent_password      VARCHAR(255),
    create_by           VARCHAR(255),
    create_time_millis  BIGINT,
    update_by           VARCHAR(255),
    update_time_millis  BIGINT,
    -- DoctorService.updateDoctorDetails turns the constraint violation into "Email already in use."
    UNIQUE KEY uk_doctors_email (email)
);
-- New doctors are active (also on a database an earlier start made).
ALTER TABLE doctors ALTER COLUMN status SET DEFAULT b'1';

-- service.entity.DoctorPrescriptionConfigEntity
CREATE TABLE IF NOT EXISTS doctor_prescription_config (
    id                           BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    doctor_id                    VARCHAR(255),
    signature                    VARCHAR(1000),
    prescription_visual_template VARCHAR(1000),
    prx_header_image             VARCHAR(1000),
    prx_footer_image             VARCHAR(1000),
    use_template                 BIT(1),
    margin_top                   INT,
    margin_bottom                INT,
    margin_left                  INT,
    margin_right                 INT,
    print_vital                  BIT(1),
    print_symptoms               BIT(1),
    print_diagnosis              BIT(1),
    print_advise                 BIT(1),
    print_investigation          BIT(1)
);

-- service.entity.DoctorActiveStatusEntity
CREATE TABLE IF NOT EXISTS doctor_active_status (
    doctor_id                    VARCHAR(255) NOT NULL PRIMARY KEY,
    vendor_id                    VARCHAR(255),
    action                       VARCHAR(255),
    last_activity_time_millis    BIGINT,
    last_rx_accepted_time_millis BIGINT,
    break_start_time_millis      BIGINT,
    break_end_time_millis        BIGINT,
    break_reason                 VARCHAR(255)
);

-- service.entity.DoctorAdviseReferenceEntity
CREATE TABLE IF NOT EXISTS doctor_advise_reference (
    id        INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    doctor_id VARCHAR(255),
    advise    VARCHAR(255)
);

-- service.entity.DoctorDiagnosisReferenceEntity
CREATE TABLE IF NOT EXISTS doctor_diagnosis_reference (
    id             INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    doctor_id      VARCHAR(255),
    diagnosis_name VARCHAR(255)
);

-- service.entity.DoctorSymptomReferenceEntity
CREATE TABLE IF NOT EXISTS doctor_symptom_reference (
    id           INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    doctor_id    VARCHAR(255),
    symptom_name VARCHAR(255)
);

-- service.entity.DoctorProcedureReferenceEntity
CREATE TABLE IF NOT EXISTS doctor_procedure_reference (
    id        INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    doctor_id VARCHAR(255),
    test_name VARCHAR(255)
);

-- service.entity.DoctorInvestigationReferenceEntity
CREATE TABLE IF NOT EXISTS doctor_investigation_reference (
    id            INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    doctor_id     VARCHAR(255),
    investigation VARCHAR(255)
);

-- service.entity.DoctorMedicineReferenceEntity
CREATE TABLE IF NOT EXISTS doctor_medicine_reference (
    id                    INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    doctor_id             VARCHAR(255),
    medicine_reference_id INT,
    medicine_name         VARCHAR(255),
    composition           VARCHAR(1500),
    create_time_millis    BIGINT
);

-- ====================================================================================================
-- Shared auto-suggest lists
-- ====================================================================================================

-- service.entity.AdviseEntity
CREATE TABLE IF NOT EXISTS advises (
    id     INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    advise VARCHAR(255)
);

-- service.entity.DiagnosisEntity
CREATE TABLE IF NOT EXISTS diagnosis (
    id             INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    diagnosis_name VARCHAR(255)
);

-- service.entity.SymptomEntity
CREATE TABLE IF NOT EXISTS symptoms (
    id           INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    symptom_name VARCHAR(255)
);

-- service.entity.ProcedureEntity
CREATE TABLE IF NOT EXISTS tests (
    id        INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    test_name VARCHAR(255)
);

-- service.entity.MedicineEntity
CREATE TABLE IF NOT EXISTS medicines (
    id                 BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name               VARCHAR(255),
    search_name        VARCHAR(255),
    composition        VARCHAR(1500),
    category           VARCHAR(255),
    manufacturers      VARCHAR(255),
    create_by          VARCHAR(255),
    create_time_millis BIGINT
);

-- ====================================================================================================
-- Patients and appointments
-- ====================================================================================================

-- service.entity.PatientEntity
CREATE TABLE IF NOT EXISTS patients (
    id                 VARCHAR(255) NOT NULL PRIMARY KEY,
    vendor_id          VARCHAR(255),
    group_id           VARCHAR(255),
    remote_patient_id  VARCHAR(255),
    first_name         VARCHAR(255),
    last_name          VARCHAR(255),
    email              VARCHAR(255),
    phone              VARCHAR(255),
    alternate_phone    VARCHAR(255),
    gender             VARCHAR(255),
    dob_millis         BIGINT,
    age_year           INT,
    age_month          INT,
    address            VARCHAR(1000),
    create_by          VARCHAR(255),
    create_time_millis BIGINT
);

-- service.entity.FamilyDetailEntity
CREATE TABLE IF NOT EXISTS family_details (
    id                VARCHAR(255) NOT NULL PRIMARY KEY,
    family_short_name VARCHAR(255),
    ext_family_id     VARCHAR(255)
);

-- service.entity.AppointmentEntity
CREATE TABLE IF NOT EXISTS appointments (
    id                      VARCHAR(255) NOT NULL PRIMARY KEY,
    patient_id              VARCHAR(255),
    doctor_id               VARCHAR(255),
    vendor_id               VARCHAR(255),
    vendor_appointment_id   VARCHAR(255),
    group_id                VARCHAR(255),
    family_appointment_id   VARCHAR(255),
    appointment_time_millis BIGINT,
    is_active               BIT(1)
);

-- service.entity.PatientDocumentEntity
CREATE TABLE IF NOT EXISTS patient_document (
    id                 BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    patient_id         VARCHAR(255),
    prescription_id    VARCHAR(255),
    appointment_id     VARCHAR(255),
    is_url             BIT(1),
    document_type      VARCHAR(255),
    description        VARCHAR(1000),
    file_name          VARCHAR(1000),
    document_group_id  VARCHAR(255),
    create_time_millis BIGINT
);

-- service.entity.PatientVitalsEntity
CREATE TABLE IF NOT EXISTS patient_vitals (
    id                       BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    patient_id               VARCHAR(255),
    appointment_id           VARCHAR(255),
    prescription_id          VARCHAR(255),
    weight                   DOUBLE,
    height                   DOUBLE,
    bmi                      DOUBLE,
    systolic                 INT,
    diastolic                INT,
    vit_temp                 DOUBLE,
    pulse                    INT,
    resp_rate                INT,
    spo2                     INT,
    pain                     INT,
    level_of_unconsciousness VARCHAR(255),
    urine_output             DOUBLE,
    description              VARCHAR(1000),
    create_time_millis       BIGINT
);

-- service.entity.PatientPreventiveCareEntity
CREATE TABLE IF NOT EXISTS patient_preventive_care (
    id                 BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    patient_id         VARCHAR(255),
    appointment_id     VARCHAR(255),
    prescription_id    VARCHAR(255),
    preventive_care_id BIGINT,
    is_active          BIT(1)
);

-- ====================================================================================================
-- Prescriptions
-- ====================================================================================================

-- service.entity.PrescriptionEntity
CREATE TABLE IF NOT EXISTS prescription_master_details (
    id                            VARCHAR(255) NOT NULL PRIMARY KEY,
    vendor_id                     VARCHAR(255),
    vendor_prx_ref_id             VARCHAR(255),
    pharmacy_id                   VARCHAR(255),
    patient_id                    VARCHAR(255),
    group_id                      VARCHAR(255),
    appointment_id                VARCHAR(255),
    doctor_id                     VARCHAR(255),
    prx_type                      VARCHAR(255),
    sub_type                      VARCHAR(255),
    status                        VARCHAR(255),
    is_valid                      BIT(1),
    assigned                      BIT(1),
    prioritized                   BIT(1),
    created_in_non_working_hour   BIT(1) NOT NULL DEFAULT b'0',
    hold_after_cancellation       BIT(1) NOT NULL DEFAULT b'0',
    document_links_present        BIT(1) NOT NULL DEFAULT b'0',
    hold_or_rejection_reason      VARCHAR(1000),
    reject_reason_language        VARCHAR(255),
    reject_patient_reason         VARCHAR(1000),
    reopen_reason                 VARCHAR(1000),
    on_hold_count                 INT NOT NULL DEFAULT 0,
    before_hold_call_count        INT NOT NULL DEFAULT 0,
    call_later_count              INT NOT NULL DEFAULT 0,
    total_call_count              INT NOT NULL DEFAULT 0,
    is_scheduled                  BIT(1),
    schedule_start_time_millis    BIGINT,
    schedule_end_time_millis      BIGINT,
    validation_status             VARCHAR(255),
    validation_fail_reason        VARCHAR(1000),
    rx_validation_end_time_millis BIGINT,
    video_consultation_url        VARCHAR(1000),
    next_visit_date               VARCHAR(255),
    past_medical_history          TEXT,
    family_medical_history        TEXT,
    all_patients                  TEXT,
    consultation_checklist        TEXT,
    order_time_millis             BIGINT,
    create_by                     VARCHAR(255),
    create_time_millis            BIGINT,
    update_by                     VARCHAR(255),
    update_time_millis            BIGINT,
    first_assignment_time_millis  BIGINT,
    assignment_time_millis        BIGINT,
    approval_time_millis          BIGINT,
    finishing_time_millis         BIGINT
);

-- service.entity.PrescriptionMedicineEntity
CREATE TABLE IF NOT EXISTS prescription_medicine_details (
    id                      BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    prescription_id         VARCHAR(255),
    medicine_id             BIGINT,
    medicine_name           VARCHAR(255),
    salt_composition        VARCHAR(1500),
    search_salt_composition VARCHAR(1500),
    category                VARCHAR(255),
    type                    VARCHAR(255),
    dosage                  VARCHAR(255),
    preference              VARCHAR(255),
    frequency               VARCHAR(255),
    days                    INT,
    quantity                INT,
    comments                VARCHAR(1000),
    url                     VARCHAR(1000),
    ordered_medicine_uuid   VARCHAR(255),
    chronic                 BIT(1),
    rejected                BIT(1),
    rejection_reason        VARCHAR(1000),
    create_by               VARCHAR(255),
    create_time_millis      BIGINT,
    update_by               VARCHAR(255),
    update_time_millis      BIGINT
);

-- service.entity.PrescriptionSymptomsDetailEntity
CREATE TABLE IF NOT EXISTS prescription_symptoms_details (
    id               BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    prescription_id  VARCHAR(255),
    symptom_name     VARCHAR(255),
    symptom_duration VARCHAR(255),
    note             VARCHAR(1000)
);

-- service.entity.PrescriptionDiagnosisDetailsEntity
CREATE TABLE IF NOT EXISTS prescription_diagnosis_details (
    id              BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    prescription_id VARCHAR(255),
    diagnosis_name  VARCHAR(255),
    note            VARCHAR(1000)
);

-- service.entity.PrescriptionInvestigationDetailEntity
CREATE TABLE IF NOT EXISTS prescription_investigation_details (
    id                     BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    prescription_id        VARCHAR(255),
    investigation_name     VARCHAR(255),
    investigation_duration VARCHAR(255),
    note                   VARCHAR(1000)
);

-- service.entity.PrescriptionProcedureDetailEntity
CREATE TABLE IF NOT EXISTS prescription_procedure_details (
    id              BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    prescription_id VARCHAR(255),
    procedure_name  VARCHAR(255),
    procedure_code  VARCHAR(255),
    note            VARCHAR(1000)
);

-- service.entity.PrescriptionAdviseDetailEntity
CREATE TABLE IF NOT EXISTS prescription_advise_details (
    id              BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    prescription_id VARCHAR(255),
    advise_name     VARCHAR(1000),
    note            VARCHAR(1000)
);

-- service.entity.PrescriptionAuditHistoryEntity
CREATE TABLE IF NOT EXISTS prescription_master_audit_history (
    id                     BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    prescription_id        VARCHAR(255),
    doctor_id              VARCHAR(255),
    status                 VARCHAR(255),
    assigned               BIT(1),
    assignment_time_millis BIGINT,
    approval_time_millis   BIGINT,
    update_time_millis     BIGINT
);

-- service.entity.PrescriptionAttributeAuditEntity
CREATE TABLE IF NOT EXISTS prescription_attribute_audit (
    id                  BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    prescription_id     VARCHAR(255),
    update_type         VARCHAR(255),
    patient_id          VARCHAR(255),
    medicine_id         BIGINT,
    medicine_name       VARCHAR(255),
    field_name          VARCHAR(255),
    old_value           VARCHAR(1000),
    new_value           VARCHAR(1000),
    updated_by          VARCHAR(255),
    updated_time_millis BIGINT
);

-- service.entity.order.PrescriptionCallRatingEntity
CREATE TABLE IF NOT EXISTS prescription_call_rating (
    id                    BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    prescription_id       VARCHAR(255),
    order_applicable      BIT(1),
    invalid_for_audit     BIT(1),
    order_invalid_type    VARCHAR(255),
    call_quality          VARCHAR(255),
    decision_and_action   VARCHAR(255),
    facial_snapshot_audit VARCHAR(255),
    match_percentage      DECIMAL(5,2),
    evidence_reason       VARCHAR(1000),
    parameters            TEXT,
    total_points          DECIMAL(10,2),
    remarks               VARCHAR(2000),
    improvement           VARCHAR(2000),
    audited_by            VARCHAR(255),
    create_time_millis    BIGINT
);

-- service.entity.PrescriptionTranscriptionEntity
CREATE TABLE IF NOT EXISTS prescription_transcription (
    id                          BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    prescription_id             VARCHAR(255),
    audit_id                    VARCHAR(255),
    transcript                  TEXT,
    compliance                  TEXT,
    compliance_total_done       INT,
    compliance_total_applicable INT,
    compliance_score_pct        DECIMAL(5,2),
    create_time_millis          BIGINT
);

-- ====================================================================================================
-- Orders, calls, notifications, webhooks and reports
-- ====================================================================================================

-- service.entity.OrderEntity
CREATE TABLE IF NOT EXISTS orders (
    id                BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    vendor_id         VARCHAR(255),
    pharmacy_order_id VARCHAR(255),
    order_time_millis BIGINT,
    order_request     TEXT,
    delivery_status   VARCHAR(255)
);

-- service.entity.CallAuditEntity
CREATE TABLE IF NOT EXISTS call_audit (
    id                 VARCHAR(255) NOT NULL PRIMARY KEY,
    vendor_id          VARCHAR(255),
    prescription_id    VARCHAR(255),
    pharmacy_order_id  VARCHAR(255),
    doctor_id          VARCHAR(255),
    call_uuid          VARCHAR(255),
    caller_id          VARCHAR(255),
    calling_partner    VARCHAR(255),
    status             VARCHAR(255),
    failure_reason     VARCHAR(1000),
    disconnected_by    VARCHAR(255),
    init_time_millis   BIGINT,
    update_time_millis BIGINT,
    call_start_time    DATETIME,
    call_end_time      DATETIME,
    duration           INT
);

-- service.entity.VideoCallAuditEntity
CREATE TABLE IF NOT EXISTS video_call_audit (
    id                VARCHAR(255) NOT NULL PRIMARY KEY,
    vendor_id         VARCHAR(255),
    pharmacy_order_id VARCHAR(255),
    room_name         VARCHAR(255),
    url               VARCHAR(1000),
    room_details      TEXT,
    init_time_millis  BIGINT
);

-- service.entity.NotificationEntity
CREATE TABLE IF NOT EXISTS notifications (
    id                              BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    vendor_id                       VARCHAR(255),
    prescription_id                 VARCHAR(255),
    vendor_prescription_refrence_id VARCHAR(255),
    user_id                         VARCHAR(255),
    notified_user_ids               VARCHAR(2000),
    notified_user_names             VARCHAR(2000),
    patient_name                    VARCHAR(255),
    message                         VARCHAR(1000),
    status                          VARCHAR(255),
    create_time_millis              BIGINT,
    update_time_millis              BIGINT
);

-- service.entity.WebhookAuditHistoryEntity
CREATE TABLE IF NOT EXISTS webhook_audit_history (
    id                    BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    vendor_id             VARCHAR(255),
    prescription_id       VARCHAR(255),
    pharmacy_order_id     VARCHAR(255),
    event_name            VARCHAR(255),
    http_method           VARCHAR(255),
    status                VARCHAR(255),
    payload               TEXT,
    triggered_time_millis BIGINT
);

-- service.entity.ReportRequestEntity
CREATE TABLE IF NOT EXISTS report_requests (
    id              VARCHAR(255) NOT NULL PRIMARY KEY,
    vendor_id       VARCHAR(255),
    report_code     VARCHAR(255),
    trigger_type    VARCHAR(255),
    sub_details     VARCHAR(500),
    request         TEXT,
    status          VARCHAR(255),
    requested_by    VARCHAR(255),
    requested_on    BIGINT,
    started_on      BIGINT,
    processed_on    BIGINT,
    attempt_count   INT,
    contains_pii    BIT(1),
    file_bucket     VARCHAR(255),
    file_key        VARCHAR(1000),
    file_name       VARCHAR(255),
    file_size_bytes BIGINT,
    row_count       BIGINT,
    error_message   VARCHAR(2000),
    expires_on      BIGINT
);

-- ====================================================================================================
-- Chemists and fitness assessments
-- ====================================================================================================

-- service.chemist.entity.ChemistEntity
CREATE TABLE IF NOT EXISTS chemists (
    id                    VARCHAR(255) NOT NULL PRIMARY KEY,
    vendor_id             VARCHAR(255),
    owner_phone           VARCHAR(255),
    pharmacy_call_enabled BIT(1) NOT NULL DEFAULT b'0',
    do_not_call_patient   BIT(1) NOT NULL DEFAULT b'0'
);

-- service.chemist.entity.ChemistConsultationEntity
CREATE TABLE IF NOT EXISTS chemist_consultations (
    id              BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    chemist_id      VARCHAR(255),
    prescription_id VARCHAR(255),
    operator_phone  VARCHAR(255)
);

-- service.fitness.entity.FitnessAssessmentEntity
CREATE TABLE IF NOT EXISTS fitness_assessments (
    id              VARCHAR(255) NOT NULL PRIMARY KEY,
    prescription_id VARCHAR(255)
);

-- ====================================================================================================
-- Tables that only native SQL uses (no entity maps them), with the columns as SqlRepository and NativeSql
-- name them
-- ====================================================================================================

-- History of doctor_active_status, read by SqlRepository.searchDoctorActivityHistory and the doctor
-- performance report. timeMIllis is spelt as that SQL spells it. status_action is INSERT when a doctor
-- took an action and DELETE when it was removed. The triggers below write the rows.
CREATE TABLE IF NOT EXISTS aud_doctor_status (
    doctor_id               VARCHAR(255),
    action                  VARCHAR(255),
    timeMIllis              BIGINT,
    break_start_time_millis BIGINT,
    break_end_time_millis   BIGINT,
    break_reason            VARCHAR(255),
    status_action           VARCHAR(16)
);

-- A row appears: INSERT of its action.
CREATE TRIGGER IF NOT EXISTS trg_doctor_active_status_insert AFTER INSERT ON doctor_active_status FOR EACH ROW
    INSERT INTO aud_doctor_status (doctor_id, action, timeMIllis, break_start_time_millis, break_end_time_millis,
                                   break_reason, status_action)
    VALUES (NEW.doctor_id, NEW.action, FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000), NEW.break_start_time_millis,
            NEW.break_end_time_millis, NEW.break_reason, 'INSERT');

-- The action (or the break) changes, e.g. "A" to "AW": DELETE of the old one, INSERT of the new one.
-- Updates of the activity times alone are not status changes and write nothing.
CREATE TRIGGER IF NOT EXISTS trg_doctor_active_status_update AFTER UPDATE ON doctor_active_status FOR EACH ROW
    INSERT INTO aud_doctor_status (doctor_id, action, timeMIllis, break_start_time_millis, break_end_time_millis,
                                   break_reason, status_action)
    SELECT OLD.doctor_id, OLD.action, FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000), OLD.break_start_time_millis,
           OLD.break_end_time_millis, OLD.break_reason, 'DELETE' FROM DUAL
    WHERE NOT (OLD.action <=> NEW.action) OR NOT (OLD.break_start_time_millis <=> NEW.break_start_time_millis)
    UNION ALL
    SELECT NEW.doctor_id, NEW.action, FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000), NEW.break_start_time_millis,
           NEW.break_end_time_millis, NEW.break_reason, 'INSERT' FROM DUAL
    WHERE NOT (OLD.action <=> NEW.action) OR NOT (OLD.break_start_time_millis <=> NEW.break_start_time_millis);

-- The row is removed (doctor not available / logged out): DELETE of its action.
CREATE TRIGGER IF NOT EXISTS trg_doctor_active_status_delete AFTER DELETE ON doctor_active_status FOR EACH ROW
    INSERT INTO aud_doctor_status (doctor_id, action, timeMIllis, break_start_time_millis, break_end_time_millis,
                                   break_reason, status_action)
    VALUES (OLD.doctor_id, OLD.action, FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000), OLD.break_start_time_millis,
            OLD.break_end_time_millis, OLD.break_reason, 'DELETE');

-- History of a prescription's status, doctor and assignment (prescription_master_audit_history, read by the
-- prescription audit details and the reports): a row of the prescription's new values each time one is created or
-- one of the three changes.
CREATE TRIGGER IF NOT EXISTS trg_prescription_master_details_insert AFTER INSERT ON prescription_master_details
    FOR EACH ROW
    INSERT INTO prescription_master_audit_history (prescription_id, doctor_id, status, assigned, assignment_time_millis,
                                                   approval_time_millis, update_time_millis)
    VALUES (NEW.id, NEW.doctor_id, NEW.status, NEW.assigned, NEW.assignment_time_millis, NEW.approval_time_millis,
            NEW.update_time_millis);

CREATE TRIGGER IF NOT EXISTS trg_prescription_master_details_update AFTER UPDATE ON prescription_master_details
    FOR EACH ROW
    INSERT INTO prescription_master_audit_history (prescription_id, doctor_id, status, assigned, assignment_time_millis,
                                                   approval_time_millis, update_time_millis)
    SELECT NEW.id, NEW.doctor_id, NEW.status, NEW.assigned, NEW.assignment_time_millis, NEW.approval_time_millis,
           NEW.update_time_millis FROM DUAL
    WHERE NOT (OLD.status <=> NEW.status) OR NOT (OLD.doctor_id <=> NEW.doctor_id)
       OR NOT (OLD.assigned <=> NEW.assigned);

-- Per-prescription order reconciliation (prescription export "medicines", ORDER_RECONCILED_COMMON_QUERY).
CREATE TABLE IF NOT EXISTS analytics_order_reconciled (
    rx_id             VARCHAR(255),
    status            VARCHAR(255),
    total_calls       INT,
    order_time_millis BIGINT,
    medicines         TEXT
);

-- A doctor's order counts and login time per period (start_time, epoch millis).
CREATE TABLE IF NOT EXISTS analytics_doctor_performance (
    doctor_id        VARCHAR(255),
    assigned_orders  INT,
    approved_orders  INT,
    rejected_orders  INT,
    cancelled_orders INT,
    login_time_ms    BIGINT,
    start_time       BIGINT
);

-- A doctor's running totals (FETCH_DOCTOR_SUMMARY).
CREATE TABLE IF NOT EXISTS doctor_statistics (
    doctor_id              VARCHAR(255),
    total_orders_handled   INT,
    total_orders_approved  INT,
    total_orders_rejected  INT,
    total_orders_cancelled INT,
    orders_audited         INT,
    avg_audit_score        DECIMAL(10,2),
    login_time_millis      BIGINT
);

-- ====================================================================================================
-- Tables read by SQL of classes the first commit lacked (OnerxCacheManager, ReportSqlRepository),
-- with the columns that SQL names
-- ====================================================================================================

-- The one-time lookup lists (OnetimeEnum names such as "frequencies"), entries in id order.
CREATE TABLE IF NOT EXISTS onetimes (
    id        BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    list_name VARCHAR(255) NOT NULL,
    name      VARCHAR(255),
    value     TEXT
);

-- A vendor's own version of a one-time list (VendorOnetimeEnum names), used instead of the default list.
CREATE TABLE IF NOT EXISTS vendor_onetimes (
    id        BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    vendor_id VARCHAR(255) NOT NULL,
    list_name VARCHAR(255) NOT NULL,
    name      VARCHAR(255),
    value     TEXT
);

-- The SFTP transfer log shown by the SFTP history report.
CREATE TABLE IF NOT EXISTS sftp_history (
    id                  VARCHAR(255) NOT NULL PRIMARY KEY,
    vendor_id           VARCHAR(255),
    file_name           VARCHAR(1000),
    status              VARCHAR(255),
    message             TEXT,
    created_time_millis BIGINT
);
