-- Tables of the platform's stand-ins (stubs/) in database risk: the comments on content objects
-- (LocalCommentService), the alert notifications of the users (LocalAlertNotificationService) and
-- the content objects in their folders (LocalLifecycleService), as whoever writes them adds them.

CREATE TABLE platform_comment (
  comment_id BIGSERIAL PRIMARY KEY,
  object_type_id BIGINT NOT NULL,
  object_id VARCHAR(1024) NOT NULL,
  element_id VARCHAR(1024),
  author VARCHAR(256),
  created_dttm TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  comment_txt TEXT
);

CREATE TABLE platform_notification (
  notification_id BIGSERIAL PRIMARY KEY,
  user_id VARCHAR(256),
  message_txt TEXT,
  created_dttm TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  read_flg BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE platform_content (
  object_type_id BIGINT NOT NULL,
  object_id VARCHAR(1024) NOT NULL,
  object_nm VARCHAR(256) NOT NULL,
  parent_type_id BIGINT,
  parent_id VARCHAR(1024),
  PRIMARY KEY (object_type_id, object_id)
);
