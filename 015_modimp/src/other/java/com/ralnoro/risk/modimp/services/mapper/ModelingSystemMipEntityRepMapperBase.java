/*
 * Base for row mappers whose entities belong to a modeling system, built on the secured-entity
 * mapper. Subclasses call initModelingSystem for each row, and it either looks the system up in a
 * map set beforehand or maps it from the row's own columns. createdModelingSystems builds such a
 * map from a list. The map and flag are instance state, so they must be set before rows are
 * mapped.
 */
package com.ralnoro.risk.modimp.services.mapper;

import com.ralnoro.risk.modimp.rest.reps.ModelingSystemMipEntityBase;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemRepMapper;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemServiceImpl;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ModelingSystemMipEntityRepMapperBase<T extends ModelingSystemMipEntityBase> extends SecuredMipEntityRepMapperBase<T> {	
	private final ModelingSystemRepMapper modelingSystemRepMapper;
	private Map<Integer, ModelingSystemRep> modelingSystemMap;
	private boolean initializeModelingSystemField = true;
		
	public ModelingSystemMipEntityRepMapperBase() {
		this("");
	}
	
	public ModelingSystemMipEntityRepMapperBase(String columnPrefix) {
		super(columnPrefix);
		
		// Uses this mapper's column prefix and BASIC depth when the modeling system is read from
		// the row itself.
		modelingSystemRepMapper = new ModelingSystemRepMapper(columnPrefix, ModelingSystemRepMapper.Depth.BASIC);
	}

	public void setModelingSystemMap(Map<Integer, ModelingSystemRep> modelingSystemMap) {
		this.modelingSystemMap = modelingSystemMap;
	}
	
	public void setInitializeModelingSystemField(boolean initializeModelingSystemField) {
		this.initializeModelingSystemField = initializeModelingSystemField;
	}

	protected void initModelingSystem(T pm, ResultSet rs, int rowNum) throws SQLException {
		if (!initializeModelingSystemField)  {
			return; // Don't populate the modeling system
		}
		
		// The record may or may not be part of a query, which has pulled data for
		// the modeling system
		if (modelingSystemMap != null) {
			// A SQL NULL reads as 0 here; a key missing from the map sets the modeling system to
			// null.
			int modelingSystemSk = rs.getInt(getFieldName("modeling_system_sk"));
			ModelingSystemRep modelingSystem = modelingSystemMap.get(modelingSystemSk);
			pm.setModelingSystem(modelingSystem);
		} else if (modelingSystemRepMapper.hasRecord(rs)) {
			ModelingSystemRep modelingSystem = modelingSystemRepMapper.mapRow(rs, rowNum);
			pm.setModelingSystem(modelingSystem);
		}
	}
		
	/**
	 * Keys each summary copy by its source's sk, so systems with sk 3 and 7 give a two-entry map.
	 * A repeated sk keeps the last copy, an empty list gives an empty map, and the result suits
	 * setModelingSystemMap.
	 */
	public static Map<Integer, ModelingSystemRep> createdModelingSystems(List<ModelingSystemRep> modelingSystems) {
		HashMap<Integer, ModelingSystemRep> modelingSystemMap = new HashMap<Integer, ModelingSystemRep>();
		
		for (ModelingSystemRep modelingSystemRep: modelingSystems) {
			ModelingSystemRep copy = ModelingSystemServiceImpl.createModelingSystemSummary(modelingSystemRep);
			modelingSystemMap.put(modelingSystemRep.getSk(), copy);			
		}
		
		return modelingSystemMap;
	}
}
