/*
 * Builds ProjectProperty objects from a left join of property definitions and their key/value
 * details. Each row carries one definition and at most one detail. Consecutive rows with the same
 * definition key are merged into one object that collects all its details. getSql writes the
 * matching query, filtered by project, by the visibility clause, and by any optional conditions.
 */
package com.ralnoro.stress.jdbc.extractor;

import com.ralnoro.stress.config.bean.KeyValue;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ProjectProperty;
import com.ralnoro.stress.rest.services.AccessControlService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.ResultSetExtractor;

public class ProjectPropertyExtractor implements ResultSetExtractor<List<ProjectProperty>> {
	/**
	 * Keeps insertion order, so the returned list follows the order of the query rows.
	 */
	private LinkedHashMap<Integer, ProjectProperty> propertyIdToProperty = new LinkedHashMap<Integer, ProjectProperty>();
	/**
	 * Kept as a field so getProjectProperties returns what extractData built; a second extractData
	 * on the same instance appends to this list.
	 */
	private List<ProjectProperty> propertiesToReturn = new ArrayList<ProjectProperty>();
	@Override
	public List<ProjectProperty> extractData(ResultSet rs) throws SQLException {
		int lastPropertyKey = -1;
		while (rs.next()) {
			int propertyKey = rs.getInt("property_def_sk");
			ProjectProperty property = null;
			// Grouping happens only over consecutive rows; a key that comes back after a different
			// key starts a new object, which replaces the earlier one in the map.
			if (lastPropertyKey != propertyKey) {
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
				lastPropertyKey = propertyKey;
			} else {
				property = propertyIdToProperty.get(propertyKey);
			}
			// JDBC getInt returns 0 for SQL NULL, so a definition with no joined detail row adds
			// no key/value pair.
			if (rs.getInt("property_detail_sk") != 0) {
				KeyValue kv = new KeyValue();
				kv.setKey(rs.getString("key_nm"));
				kv.setValue(rs.getString("key_value_txt"));
				property.getProperties().add(kv);
			}
		}
		for (Map.Entry<Integer, ProjectProperty> entry : propertyIdToProperty.entrySet()) {
			propertiesToReturn.add(entry.getValue());
		}
		return propertiesToReturn;
	}
	public List<ProjectProperty> getProjectProperties() {
		return propertiesToReturn;
	}
	public enum ProjectPropertyParam {
		ProjectKey, Id, Name, Namespace
	}
	/**
	 * The first placeholder is always the project key. Each further parameter adds one clause, and
	 * paramValues must line up with params by index, though only Name reads its value. ProjectKey
	 * adds nothing because the base condition already holds it, so the caller binds the project
	 * key first and then one value for each Id, Name or Namespace, in order.
	 */
	public String getSql(List<ProjectPropertyParam> params, List<Object> paramValues) {
		String sql = "select pdef.*, pdetail.* from project_property_def pdef left join project_property_detail pdetail on pdef.property_def_sk = pdetail.property_def_sk where project_definition_sk = ?  AND " + AccessControlService.accessControlService.getVisibilityWhereClause("pdef.project_definition_sk", ObjectType.Project);
		for (int i = 0; i < params.size(); i++) {
			switch (params.get(i)) {
			case Id:
				sql += " AND pdef.property_def_sk = ?";
				break;
			case Name:
				String paramValue = paramValues.get(i).toString();
				// An empty name matches rows whose name is null or equal to the bound value,
				// instead of a case-insensitive match.
				if (paramValue.isEmpty())
					sql += " AND (property_nm is null or property_nm = ?)";
				else {
					sql += " AND lower(property_nm) = lower( ? )";
				}
				break;
			case Namespace:
				sql += " AND lower(property_namespace_nm) = lower( ? )";
				break;
			}
		}
		// Newest definitions come first.
		sql += " order by pdef.updated_dttm desc";
		return sql;
	}
}
