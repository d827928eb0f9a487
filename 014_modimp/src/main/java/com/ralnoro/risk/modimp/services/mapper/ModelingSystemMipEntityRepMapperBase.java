/*
 * Row mapper base that attaches a modeling system to each entity it maps, on top of
 * SecuredMipEntityRepMapperBase. The protected initModelingSystem either looks the system up in a
 * map of prebuilt summaries, supplied through setModelingSystemMap and built by
 * createdModelingSystems, or maps it from the same result set. For that second path it uses a
 * ModelingSystemRepMapper with this mapper's column prefix. The flag set with
 * setInitializeModelingSystemField turns the step off.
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

/**
 * Row mapper base for entities that reference a modeling system.
 * @param <T>
 */
public abstract class ModelingSystemMipEntityRepMapperBase<T extends ModelingSystemMipEntityBase> extends SecuredMipEntityRepMapperBase<T> {

	private final ModelingSystemRepMapper modelingSystemRepMapper;
	/**
	 * When set, this map takes precedence over reading the system from the row, and entities
	 * mapped with it share the same summary instances.
	 */
	private Map<Integer, ModelingSystemRep> modelingSystemMap;
	private boolean initializeModelingSystemField = true;

	/**
	 * Constructor
	 */
	public ModelingSystemMipEntityRepMapperBase() {
		this("");
	}

	/**
	 * Constructor
	 *
	 * @param columnPrefix
	 */
	public ModelingSystemMipEntityRepMapperBase(String columnPrefix) {
		super(columnPrefix);
		this.modelingSystemRepMapper = new ModelingSystemRepMapper(columnPrefix, ModelingSystemRepMapper.Depth.BASIC);
	}

	/**
	 * @param modelingSystemMap
	 *            the modelingSystemMap to set
	 */
	public void setModelingSystemMap(Map<Integer, ModelingSystemRep> modelingSystemMap) {
		this.modelingSystemMap = modelingSystemMap;
	}

	/**
	 * @param initializeModelingSystemField
	 *            the initializeModelingSystemField to set
	 */
	public void setInitializeModelingSystemField(boolean initializeModelingSystemField) {
		this.initializeModelingSystemField = initializeModelingSystemField;
	}

	/**
	 * The flag is checked first, then the map, then the row; if none applies the entity's modeling
	 * system is left untouched.
	 */
	protected void initModelingSystem(T pm, ResultSet rs, int rowNum) throws SQLException {
		if (!initializeModelingSystemField) {
			return; // nothing to do
		}

		if (modelingSystemMap != null) {
			// get from map
			int modelingSystemSk = rs.getInt(getFieldName("modeling_system_sk"));
			ModelingSystemRep modelingSystem = modelingSystemMap.get(modelingSystemSk);
			pm.setModelingSystem(modelingSystem);
		} else if (modelingSystemRepMapper.hasRecord(rs)) {
			ModelingSystemRep modelingSystem = modelingSystemRepMapper.mapRow(rs, rowNum);
			trimDown(modelingSystem);
			pm.setModelingSystem(modelingSystem);
		}
	}

	private void trimDown(ModelingSystemRep modelingSystem) {
		// summary view: drop the version and loaded state
		modelingSystem.setVersion(null);
		modelingSystem.setLoaded(null);
	}

	/**
	 * Keyed by each source system's sk with summary copies as values; if two systems share an sk,
	 * the later one wins.
	 */
	public static Map<Integer, ModelingSystemRep> createdModelingSystems(List<ModelingSystemRep> modelingSystems) {
		HashMap<Integer, ModelingSystemRep> modelingSystemMap = new HashMap<Integer, ModelingSystemRep>();
		for (ModelingSystemRep modelingSystemRep : modelingSystems) {
			ModelingSystemRep copy = ModelingSystemServiceImpl.createModelingSystemSummary(modelingSystemRep);
			modelingSystemMap.put(modelingSystemRep.getSk(), copy);
		}

		return modelingSystemMap;
	}
}
