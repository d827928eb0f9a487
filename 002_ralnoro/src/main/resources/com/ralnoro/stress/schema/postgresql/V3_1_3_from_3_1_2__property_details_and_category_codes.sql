-- The key of each detail of a project property (ProjectPropertyExtractor), and the dimension type
-- code of a category (HierarchyCategoryMapper).

ALTER TABLE project_property_detail ADD COLUMN property_detail_sk SERIAL PRIMARY KEY;
ALTER TABLE category_definition ADD COLUMN category_cd INTEGER;
