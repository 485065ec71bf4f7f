-- Monitoring database: the repository that the monitoring processes write to.
CREATE TABLE monitoring_event (
    event_date TIMESTAMP,
    server VARCHAR(255),
    mbean VARCHAR(1024),
    attribute VARCHAR(255),
    event_value VARCHAR(255)
);

CREATE TABLE monitoring_notification (
    notification_date TIMESTAMP,
    level VARCHAR(32),
    message VARCHAR(1024)
);
