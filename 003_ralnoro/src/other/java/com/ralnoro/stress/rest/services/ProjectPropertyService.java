/*
 * Stores and reads project-scoped property definitions: each is a named, namespaced row in
 * project_property_def with key/value detail rows in project_property_detail. Create and update
 * first run validateProjectProperty, then stamp audit fields from the session user, write the
 * definition row, and write the details after it. Update and delete add the access control
 * visibility clause and treat any row count other than one as not found. Reads go through
 * loadProjectProperties, which builds a filter list for ProjectPropertyExtractor and lets it
 * collect the results.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.KeyValue;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.extractor.ProjectPropertyExtractor;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ProjectProperty;
import com.ralnoro.stress.util.MessageLoggingArrayList;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ProjectPropertyService extends BaseService implements
		IProjectPropertyService {

	private static final Log log = LogFactory
			.getLog(ProjectPropertyService.class);

	/**
	 * Used for the positional '?' statements; the named template below serves statements whose
	 * parameters are read from a ProjectProperty bean.
	 */
	private JdbcTemplate jdbcTemplate;

	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	IAccessControlService accessControlService;

	@Autowired
	public ProjectPropertyService(AtomikosNonXADataSourceBean dataSource,
			IAccessControlService acsSvc) {

		// Both templates wrap the same data source, so either one takes part in the same
		// Spring-managed transaction.
		jdbcTemplate = new JdbcTemplate(dataSource);
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		accessControlService = acsSvc;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ProjectProperty createProjectProperty(ProjectProperty property)
			throws StressValidationException {

		// Do null check and project uniqueness checks
		property = validateProjectProperty(property, false);

		// Set fields describing who created the data
		String user = RiskSessionHolder.getSession().getUser().getName();
		property.setCreatedByUser(user);
		property.setUpdatedByUser(user);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// One Timestamp feeds both columns, so a new row starts with equal created and updated
		// times.
		property.setCreatedTimestamp(now);
		property.setUpdatedTimestamp(now);

		// BeanPropertySqlParameterSource resolves each named parameter from a getter of the
		// property, for example :projectKey from getProjectKey().
		String sql = "INSERT INTO project_property_def (property_nm, property_desc, created_user_id, updated_user_id, created_dttm, updated_dttm, property_namespace_nm, project_definition_sk) VALUES (:name, :description, :createdByUser, :updatedByUser, :createdTimestamp, :updatedTimestamp, :namespace, :projectKey)";

		SqlParameterSource parameters = new BeanPropertySqlParameterSource(
				property);

		KeyHolder keyHolder = new GeneratedKeyHolder();
		namedParameterJdbcTemplate.update(sql, parameters, keyHolder,
				new String[] { "property_def_sk" });
		// The key is cast through Number because drivers may report generated keys as Long,
		// BigDecimal or Integer.
		property.setKey(((Number) keyHolder.getKeys().get("property_def_sk"))
				.intValue());

		List<KeyValue> details = property.getProperties();
		// An empty or null list skips the batch, so a property can exist with no detail rows.
		if (details != null && details.size() > 0) {
			this.insertPropertyDetails(property.getKey(), details);
		}

		return property;
	}


	/**
	 * Gathers every problem into one list before throwing, so the caller sees all errors at once.
	 * Name and namespace are trimmed in place on the passed object, which is also returned.
	 */
	private ProjectProperty validateProjectProperty(ProjectProperty property,
			boolean isUpdate)
			throws StressValidationException {
		List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();
		String name = property.getName();
		if (name != null && !name.trim().isEmpty()) {
			name = name.trim();
			property.setName(name);
		} else {
			errors.add(new I18NMessage(
					"services.project.properties.validation.name.required.fmt.txt"));
		}
		String namespace = property.getNamespace();
		if (namespace != null) {
			namespace = namespace.trim();
			property.setNamespace(namespace);
		} else {
			errors.add(new I18NMessage(
					"services.project.properties.validation.namespace.required.fmt.txt"));
		}

		if (property.getProperties() != null) {
			for (KeyValue kv : property.getProperties()) {
				// Adds one error per blank key, so two blank keys give two identical messages.
				if (kv.getKey() == null || kv.getKey().trim().isEmpty()) {
					errors.add(new I18NMessage(
							"services.project.properties.missing.key.name.txt"));
				}
			}
		}

		if (isUpdate) {
			// On update the row being edited is excluded by property_def_sk <> id, so saving a
			// property under its own name is not a conflict.
			String sql = "select count(*) from project_property_def where project_definition_sk = ? and  property_def_sk <> ? and lower(property_nm) = lower( ? ) and lower(property_namespace_nm) = lower( ? )";
			int conflictCount = jdbcTemplate
					.queryForObject(
							sql,
							Integer.class,
							new Object[] { property.getProjectKey(),
									property.getId(), name, namespace });

			if (conflictCount > 0) {
				errors.add(new I18NMessage(
						"services.project.properties.validation.uniqueness.fmt.txt",
						new Object[] { name, namespace }));
			}
		} else {
			// Both sides are lowercased, so "Rate" in namespace "Risk" conflicts with an existing
			// "rate" in "risk" within the same project.
			String sql = "select count(*) from project_property_def where project_definition_sk = ? and lower(property_nm) = lower( ? ) and lower(property_namespace_nm) = lower( ? )";
			int existingCount = jdbcTemplate.queryForObject(sql, Integer.class,
					new Object[] { property.getProjectKey(), name, namespace });

			if (existingCount > 0) {
				errors.add(new I18NMessage(
						"services.project.properties.validation.uniqueness.fmt.txt",
						new Object[] { name, namespace }));
			}
		}

		// The headline message key depends on the mode; the error list and remediation key are the
		// same for both.
		if (errors.size() > 0) {
			if (isUpdate) {
				throw new StressValidationException(
						"services.project.properties.update.failed.txt",
						errors,
						"services.project.properties.validation.remediation.txt");
			} else {
				throw new StressValidationException(
						"services.project.properties.create.failed.txt",
						errors,
						"services.project.properties.validation.remediation.txt");
			}
		}

		return property;
	}

	private void deletePropertyDetails(int propertyId) {
		String sql = "DELETE from project_property_detail where property_def_sk = ?";
		jdbcTemplate.update(sql, new Object[] { propertyId });
	}

	private void insertPropertyDetails(final int propertyId,
			final List<KeyValue> keyValues) {

		String sql = "INSERT INTO project_property_detail (property_def_sk,key_nm,key_value_txt) values (?,?,?)";

		// The batch runs getBatchSize() statements, calling setValues once for each index i into
		// keyValues.
		int keyValueBatch[] = jdbcTemplate.batchUpdate(sql,
				new BatchPreparedStatementSetter() {
					@Override
					public void setValues(PreparedStatement ps, int i)
							throws SQLException {
						KeyValue kv = keyValues.get(i);
						int p = 1;

						ps.setInt(p++, propertyId);
						ps.setString(p++, kv.getKey());
						ps.setString(p++, kv.getValue());
					}

					@Override
					public int getBatchSize() {
						return keyValues.size();
					}
				});

		// The summed per-statement counts are used only for the debug log below.
		int insertedCount = 0;
		for (int c : keyValueBatch) {
			insertedCount += c;
		}
		log.debug("createPropertyDetails: num rows inserted into project_property_detail: "
				+ insertedCount);

	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ProjectProperty updateProjectProperty(ProjectProperty property)
			throws StressValidationException {
		// Do null check and project uniqueness checks
		property = validateProjectProperty(property, true);

		// Set fields describing who updated the data
		String user = RiskSessionHolder.getSession().getUser().getName();
		property.setUpdatedByUser(user);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		property.setUpdatedTimestamp(now);

		// Details are keyed by the id used in the UPDATE's where clause, which is read from
		// getId() rather than getKey().
		int propertyKey = property.getId();
		// Matching both project key and id, plus the visibility clause, means a property of
		// another project or one the user cannot see updates zero rows.
		String sql = "UPDATE project_property_def SET property_nm = :name, property_desc = :description, updated_user_id = :updatedByUser, updated_dttm = :updatedTimestamp, property_namespace_nm = :namespace where project_definition_sk = :projectKey and  property_def_sk=:id and "
				+ accessControlService.getVisibilityWhereClause("project_property_def.project_definition_sk", ObjectType.Project);

		SqlParameterSource parameters = new BeanPropertySqlParameterSource(
				property);

		// Zero or several matched rows raise a runtime exception, which under REQUIRED rolls back
		// the transaction before details are touched.
		if (namedParameterJdbcTemplate.update(sql, parameters) != 1) {
			throw new EmptyResultDataAccessException(1);
		}

		// delete the existing properties and reinsert them
		deletePropertyDetails(propertyKey);
		List<KeyValue> details = property.getProperties();
		if (details != null && details.size() > 0) {
			insertPropertyDetails(propertyKey, details);
		}

		return property;
	}


	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public List<ProjectProperty> listProjectProperties(int projectKey,
			String name, String namespace) {

		// Null property key means no id filter; name and namespace filter only when non-null.
		List<ProjectProperty> properties = loadProjectProperties(projectKey,
				null, name, namespace);

		return properties;
	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public Collection<Integer> listProjectPropertyKeys(int projectKey) {
		// The visibility clause is built on the unqualified column since only one table is
		// queried; distinct guards against repeated keys.
		String sql = "select distinct property_def_sk from project_property_def where project_definition_sk = ?  AND "
				+ accessControlService.getVisibilityWhereClause(
						"project_definition_sk",
						ObjectType.Project);

		Collection<Integer> propertyKeys = jdbcTemplate.queryForList(sql,
				Integer.class, new Object[] { projectKey });

		return propertyKeys;
	}


	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public ProjectProperty getProjectProperty(int projectKey,
			int propertyKey) {

		List<ProjectProperty> list = loadProjectProperties(projectKey,
				propertyKey, null, null);

		// Missing or invisible properties both surface as the same not-found exception.
		if (list.isEmpty()) {
			throw new EmptyResultDataAccessException(1);
		}
		
		return list.get(0);
	}

	/**
	 * Loads the project properties of the given project, optionally filtered
	 * by property key, name and namespace.
	 */
	private List<ProjectProperty> loadProjectProperties(
			int projectKey, Integer propertyKey, String name,
			String namespace) {

		// The extractor both builds the SQL and accumulates rows, so a fresh one is made per call
		// to keep results from mixing.
		ProjectPropertyExtractor projectPropertyExtractor = new ProjectPropertyExtractor(
				accessControlService);

		// Filters and values are added in step, and the values are bound to the query in list
		// order, so each filter must be added together with its value.
		List<ProjectPropertyExtractor.ProjectPropertyParam> params = new ArrayList<ProjectPropertyExtractor.ProjectPropertyParam>();
		List<Object> paramValues = new ArrayList<Object>();

		params.add(ProjectPropertyExtractor.ProjectPropertyParam.ProjectKey);
		paramValues.add(projectKey);

		if (propertyKey != null) {
			params.add(ProjectPropertyExtractor.ProjectPropertyParam.Id);
			paramValues.add(propertyKey);
		}

		if (name != null) {
			params.add(ProjectPropertyExtractor.ProjectPropertyParam.Name);
			// The name filter is trimmed to match the trimmed names stored by validation; the
			// namespace filter is passed as given.
			paramValues.add(name.trim());
		}

		if (namespace != null) {
			params.add(ProjectPropertyExtractor.ProjectPropertyParam.Namespace);
			paramValues.add(namespace);
		}

		String sql = projectPropertyExtractor.getSql(params, paramValues);
		// The return value of query is ignored; the rows are read back from the extractor
		// afterwards.
		jdbcTemplate.query(sql, projectPropertyExtractor,
				paramValues.toArray());

		return projectPropertyExtractor.getProjectProperties();

	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void deleteProjectProperty(int projectKey, int propertyKey)
			throws StressException {

		// First verify nothing is tagged with this property.
		verifyNoDataTaggedWithPropertyId(propertyKey);

		String whereClause = accessControlService
				.getVisibilityWhereClause("project_property_def.project_definition_sk",
						ObjectType.Project);
		// Assemble the SQL
		String sql = "DELETE from project_property_def where project_definition_sk = ? and property_def_sk = ? and "
				+ whereClause;

		int count = jdbcTemplate.update(sql,
				new Object[] { projectKey, propertyKey });

		// Zero rows means the property was absent, in another project, or hidden by the visibility
		// clause.
		if (count != 1) {
			throw new EmptyResultDataAccessException(1);
		}
	}

	private void verifyNoDataTaggedWithPropertyId(int propertyId)
			throws StressException {
		// See if there is any data with this property tagged on it
		String sql = "select count(*) from data_point_value where exists(select 1 from data_point_value where property_def_sk = ?)";
		// The count is zero only when no data_point_value row carries this property; any other
		// value means it is in use.
		Integer exists = jdbcTemplate.queryForObject(sql, Integer.class,
				new Object[] { propertyId });
		if (0 != exists.intValue()) {
			throw new StressException("services.project.properties.delete.fail.in.use.fmt.txt", new Object[] { propertyId });
		}
	}

}
