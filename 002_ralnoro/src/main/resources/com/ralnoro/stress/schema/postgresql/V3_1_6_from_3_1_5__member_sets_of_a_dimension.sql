-- The member sets of a dimension (DimensionController memberSets) go with the dimension deleted
-- (HierarchyService deleteDimensions), and their members with the dimension members.

ALTER TABLE dimcrossing_member_set DROP CONSTRAINT dimcrossing_member_set_dimension_definition_sk_fkey;
ALTER TABLE dimcrossing_member_set ADD FOREIGN KEY (dimension_definition_sk) REFERENCES dimension_definition (dimension_definition_sk) ON DELETE CASCADE;
ALTER TABLE dimcrossing_member DROP CONSTRAINT dimcrossing_member_dimension_member_sk_fkey;
ALTER TABLE dimcrossing_member ADD FOREIGN KEY (dimension_member_sk) REFERENCES dimension_member (dimension_member_sk) ON DELETE CASCADE;
