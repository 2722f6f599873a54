CREATE TABLE IF NOT EXISTS migration_record (
    id             BIGINT AUTO_INCREMENT PRIMARY KEY,
    migration_id   BIGINT        NOT NULL,
    channel        VARCHAR(64),
    filename       VARCHAR(512),
    file_sub_type  VARCHAR(32),
    orig_path      VARCHAR(2048),
    dest_path_type INT,
    dest_path      VARCHAR(1024),
    status         INT           NOT NULL,
    md5            VARCHAR(64),
    size           BIGINT        NOT NULL DEFAULT 0,
    mime_type      VARCHAR(128),
    sync           INT           NOT NULL DEFAULT 0,
    creater        BIGINT        NOT NULL DEFAULT 0,
    modifier       BIGINT        NOT NULL DEFAULT 0,
    created        DATETIME      NOT NULL DEFAULT CURRENT_TIMESTAMP,
    modified       DATETIME      NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted        INT           NOT NULL DEFAULT 1,
    UNIQUE KEY uk_migration_id (migration_id)
);

CREATE TABLE IF NOT EXISTS url_migration_record (
    id           BIGINT AUTO_INCREMENT PRIMARY KEY,
    migration_id BIGINT        NOT NULL,
    url          VARCHAR(2048) NOT NULL,
    url_md5      CHAR(32)      NOT NULL,
    headers      TEXT,
    creater      BIGINT        NOT NULL DEFAULT 0,
    modifier     BIGINT        NOT NULL DEFAULT 0,
    created      DATETIME      NOT NULL DEFAULT CURRENT_TIMESTAMP,
    modified     DATETIME      NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted      INT           NOT NULL DEFAULT 1,
    UNIQUE KEY uk_migration_id (migration_id),
    KEY idx_url_md5 (url_md5)
);

CREATE TABLE IF NOT EXISTS baidu_drive_migration_record (
    id           BIGINT AUTO_INCREMENT PRIMARY KEY,
    migration_id BIGINT       NOT NULL,
    extract_id   BIGINT       NOT NULL DEFAULT 0,
    account      VARCHAR(128),
    fs_id        BIGINT       NOT NULL,
    category     INT          NOT NULL DEFAULT 0,
    creater      BIGINT       NOT NULL DEFAULT 0,
    modifier     BIGINT       NOT NULL DEFAULT 0,
    created      DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    modified     DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted      INT          NOT NULL DEFAULT 1,
    UNIQUE KEY uk_migration_id (migration_id),
    KEY idx_fs_id (fs_id)
);

CREATE TABLE IF NOT EXISTS baidu_drive_extract_record (
    id         BIGINT AUTO_INCREMENT PRIMARY KEY,
    url        VARCHAR(1024),
    pwd        VARCHAR(64),
    short_url  VARCHAR(256),
    account    VARCHAR(128),
    self_path  VARCHAR(512),
    file_tree  LONGTEXT,
    creater    BIGINT   NOT NULL DEFAULT 0,
    modifier   BIGINT   NOT NULL DEFAULT 0,
    created    DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    modified   DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    deleted    INT      NOT NULL DEFAULT 1,
    KEY idx_self_path (account, self_path)
);
