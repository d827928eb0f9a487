package com.ralnoro.stress.jdbc.extractor;

import com.ralnoro.stress.config.bean.KeyValue;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ProjectProperty;
import com.ralnoro.stress.rest.services.IAccessControlService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Wraps a series of queries to build a list of ProjectProperty objects in
 * memory.  Encapsulates all SQL required to query the project property definition
 * and detail tables.  It is expected that you have an instance of this object for each request for a
 * list of project properties.
 */
public class ProjectPropertyExtractor implements ResultSetExtractor<List<ProjectProperty>>  {
    /** Map to hold project properties keyed by property id */
    private LinkedHashMap<Integer, ProjectProperty> propertyIdToProperty = new LinkedHashMap<Integer, ProjectProperty>();
	
	private List<ProjectProperty> propertiesToReturn = new ArrayList<ProjectProperty>();
	private IAccessControlService accessControlService = null;
	
	public ProjectPropertyExtractor(IAccessControlService accessControlService) {
		this.accessControlService = accessControlService;
	}

	@Override
	public List<ProjectProperty> extractData(ResultSet rs) throws SQLException {
		int lastPropertyKey = -1;       
		while(rs.next()){
			int propertyKey = rs.getInt("property_def_sk");
			
			ProjectProperty property = null;
			// Grouping relies on rows for one property arriving together; if the same
			// property_def_sk reappears after another key, the map entry is replaced by a fresh
			// object and earlier key/value pairs are dropped from the result.
			if( lastPropertyKey != propertyKey ) {//if this is a new project property then add it to the map
				property = new ProjectProperty();
				property.setKey(propertyKey);
				property.setProjectKey(rs.getInt("project_definition_sk"));
				property.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
				property.setCreatedByUser(rs.getString("created_user_id"));
				property.setDescription(rs.getString("property_desc"));
				property.setName(rs.getString("property_nm"));
				property.setNamespace(rs.getString("property_namespace_nm"));
				property.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
				property.setUpdatedByUser(rs.getString("updated_user_id"));
				propertyIdToProperty.put(property.getKey(), property);
				lastPropertyKey = propertyKey; //store the last key that we have seen
			} else {
				property = propertyIdToProperty.get(propertyKey);
			}
			// With the left join a property with no detail rows still yields one row, so this adds
			// a KeyValue whose key and value are both null.
			KeyValue kv = new KeyValue();
			kv.setKey(rs.getString("key_nm"));
			kv.setValue(rs.getString("key_value_txt"));
			property.getProperties().add(kv);
		}
		
		//move the project properties from the map into a list
		for(Map.Entry<Integer, ProjectProperty> entry : propertyIdToProperty.entrySet()) {
			// Results are appended to a field, so a second call on the same instance returns the
			// earlier properties again as well.
			propertiesToReturn.add(entry.getValue());
		}		
		
		return propertiesToReturn;
	}
	
	public List<ProjectProperty> getProjectProperties() {
		return this.propertiesToReturn;
	}
	
	//enum to hold the parameters available here
	public enum ProjectPropertyParam {
		ProjectKey,
		Id, 
		Name,
		Namespace
	}
	
	public String getSql(List<ProjectPropertyParam> params, List<Object> paramValues) {
		// The first placeholder is always the project key, so paramValues is bound after it; the
		// ProjectKey entry itself adds no clause.
		String sql = "select pdef.*, pdetail.* from project_property_def pdef left join "
				+ "project_property_detail pdetail on pdef.property_def_sk = pdetail.property_def_sk "
				+ "where project_definition_sk = ?  AND " + this.accessControlService.getVisibilityWhereClause("pdef.project_definition_sk", ObjectType.Project);
		
		for(int i = 0; i < params.size(); i++) {
			switch(params.get(i)) {
				case Id:
					sql += " AND pdef.property_def_sk = ?";
					break;
				case Name:
					// paramValues must line up index for index with params; a null value here
					// throws NullPointerException.
					String paramValue = paramValues.get(i).toString();
					if(paramValue.isEmpty()) {
						// An empty name matches either null names or the empty string, since
						// lower() on null never compares equal.
						sql += " AND (property_nm is null or property_nm = ?)";
					} else {
						sql += " AND lower(property_nm) = lower( ? )";
					}
					break;
				case Namespace:
					sql += " AND lower(property_namespace_nm) = lower( ? )";
					break;
				default:
					break;
			}
		}
		
		sql += " order by pdef.updated_dttm desc";
		return sql;
	}
}
