-- MariaDB schema of the service, applied at every start (spring.sql.init); each statement may run again.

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
