-- The two ingest tables that QUARAREL.IngestValidate reads and writes.
-- ids_ins_request_id is the DATASET of the OSF event.

CREATE TABLE ingest_data_set_info (
    ids_ins_request_id   varchar(64)  NOT NULL,
    ids_data_set_name    varchar(64)  NOT NULL,
    ids_archive_class    varchar(16)  NOT NULL,
    ids_generation_date  varchar(32)  NOT NULL,
    ids_mission          varchar(16)  NOT NULL,
    ids_path_name        varchar(255) NOT NULL,
    ids_file_count       int          NOT NULL,
    ids_data_set_size    bigint
);

CREATE TABLE ingest_files (
    ifi_data_set_name      varchar(64)  NOT NULL,
    ifi_archive_class      varchar(16)  NOT NULL,
    ifi_generation_date    varchar(32)  NOT NULL,
    ifi_mission            varchar(16)  NOT NULL,
    ifi_file_name          varchar(255) NOT NULL,
    ifi_file_extension     varchar(16)  NOT NULL,
    ifi_file_type          varchar(16),
    ifi_pre_compress_size  bigint,
    ifi_verify_status      varchar(8),
    ifi_checksum           int
);
