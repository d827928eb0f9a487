CREATE TABLE tag_link (tag_nm VARCHAR(50) NOT NULL);
INSERT INTO no_such_table VALUES (1);
