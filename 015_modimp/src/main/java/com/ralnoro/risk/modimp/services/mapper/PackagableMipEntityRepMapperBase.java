/*
 * Base for row mappers whose entities carry a content package. Subclasses call initContentPackage
 * for each row, and it takes the package from a caller-supplied map keyed by id or builds it from
 * columns in the same row.
 */
package com.ralnoro.risk.modimp.services.mapper;

import com.ralnoro.risk.modimp.rest.reps.PackagableMipEntityBase;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageRepMapper;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public abstract class PackagableMipEntityRepMapperBase<T extends PackagableMipEntityBase> extends ModelingSystemMipEntityRepMapperBase<T> {	
	private final ContentPackageRepMapper contentPackageRepMapper;
	/**
	 * When set, a lookup by content_package_sk replaces mapping from the row's own columns.
	 */
	private Map<Integer, ContentPackageRep> contentPackageMap;
	/**
	 * Defaults to true; false makes initContentPackage leave the entity's package untouched.
	 */
	private boolean initializeContentPackageField = true;

	
	public PackagableMipEntityRepMapperBase() {
		this("");
	}
	
	public PackagableMipEntityRepMapperBase(String columnPrefix) {
		super(columnPrefix);
		
		contentPackageRepMapper = new ContentPackageRepMapper(ContentPackageRepMapper.Depth.SUMMARY);
	}

	public void setContentPackageMap(Map<Integer, ContentPackageRep> contentPackageMap) {
		this.contentPackageMap = contentPackageMap;
	}
	
	public void setInitializeContentPackageField(boolean initializeContentPackageField) {
		this.initializeContentPackageField = initializeContentPackageField;
	}

	protected void initContentPackage(T pm, ResultSet rs, int rowNum) throws SQLException {
		if (!initializeContentPackageField)  {
			return; // Don't populate the content package
		}
		
		// The record may or may not be part of a query, which has pulled data for
		// the content package
		if (contentPackageMap != null) {
			// JDBC getInt returns 0 for SQL NULL, so a null id is looked up as key 0; an id
			// missing from the map sets the package to null.
			int contentPackageId = rs.getInt(getFieldName("content_package_sk"));
			ContentPackageRep contentPackage = contentPackageMap.get(contentPackageId);
			pm.setContentPackage(contentPackage);
		} else if (contentPackageRepMapper.hasRecord(rs)) {
			ContentPackageRep contentPackage = contentPackageRepMapper.mapRow(rs, rowNum);
			pm.setContentPackage(contentPackage);
		}
	}
}
