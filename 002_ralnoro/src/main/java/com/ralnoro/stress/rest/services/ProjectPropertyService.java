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

/**
 * Manage CRUD operations for Project Properties.
 */
public class ProjectPropertyService extends BaseService implements IProjectPropertyService {

    private static final Log log = LogFactory.getLog(ProjectPropertyService.class);


    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public static IProjectPropertyService projectPropertyService;

    /**
     * Constructor instantiates jdbcTemplates, used to access the DB.
     *
     * @param dataSource
     */
    @Autowired
    public ProjectPropertyService(AtomikosNonXADataSourceBean dataSource){
        // setup parameters for querying property tag configurations
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.namedParameterJdbcTemplate = new  NamedParameterJdbcTemplate(dataSource);

        // expose this instance statically
        projectPropertyService=this;

    }

    /**
     * Create a project property from a Project Property representation
     *
     * @param property
     * @return the created ProjectProperty object with its key
     */
    @Override
    @Transactional(propagation=Propagation.REQUIRED)
    public ProjectProperty createProjectProperty(ProjectProperty property) throws StressValidationException{

        // Validate the property POJO
        property = validateProjectProperty(property, false);

        // set the user creating/last modifying the property and the timestamp
        String user = RiskSessionHolder.getSession().getUser().getName();
        property.setCreatedByUser(user);
        property.setUpdatedByUser(user);
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        property.setCreatedTimestamp(timestamp);
        property.setUpdatedTimestamp(timestamp);

        // Insert Project Property

        String sql = "INSERT INTO project_property_def (property_nm, property_desc, created_user_id, updated_user_id, created_dttm, "
        		  + "updated_dttm, property_namespace_nm, project_definition_sk) "
        		  + "VALUES (:name, :description, :createdByUser, :updatedByUser, :createdTimestamp, :updatedTimestamp, :namespace, :projectKey)";
        SqlParameterSource parameters = new BeanPropertySqlParameterSource(property);

        KeyHolder keyHolder = new GeneratedKeyHolder();

        namedParameterJdbcTemplate.update(sql, parameters, keyHolder, new String[] {"property_def_sk"});

        // The generated key is read from the map under the column name requested on the update
        // call, so the two names must stay identical; Number is used because the driver may return
        // Long or BigDecimal.
        property.setKey(((Number) keyHolder.getKeys().get("property_def_sk")).intValue());

        // Insert Property Details
        List<KeyValue> details = property.getProperties();
        // A property with a null or empty list gets a definition row and no detail rows.
        if(details != null && details.size() > 0){

            insertPropertyDetails(property.getKey(), details);
        }

        // Return the property with the key added
        return property;
    }

    /**
     * Validate that all required fields are set in the property and that the property name and namespace are unique within the project,
     * throw an exception if there is an issue.
     *
     * @param property
     * @param isUpdate
     * @return The validated Project Property.
     * @throws StressValidationException when property is not valid
     */
    private ProjectProperty validateProjectProperty(ProjectProperty property, boolean isUpdate) throws StressValidationException {
        List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();

        // Validate that property name was set
        String name = property.getName();
        // A blank name counts as missing. The trimmed name is stored back on the property, so the
        // uniqueness query and the insert both use it.
        if(name != null && !name.trim().isEmpty()){
        	name = name.trim();
        	property.setName(name);
        }else{
        	errors.add( new I18NMessage("services.project.properties.validation.name.required.fmt.txt") );
        }

        // Validate that property namespace was set
        String namespace = property.getNamespace();
        if(namespace != null){
        	namespace = namespace.trim();
        	property.setNamespace(namespace);
        }else{
        	errors.add( new I18NMessage("services.project.properties.validation.namespace.required.fmt.txt") );
        }

        // Validate that keyvalue pairs passed in have key names
        if (property.getProperties() != null) {
        for (KeyValue kv : property.getProperties()) {
// A key of spaces only counts as missing; one error is added per such entry, so three blank keys
// give three identical messages.
if (kv.getKey() == null || kv.getKey().trim().isEmpty()) {
errors.add( new I18NMessage("services.project.properties.missing.key.name.txt") );
}
            }
        }

        // On update the row being edited is excluded by its own key, otherwise it would always
        // conflict with itself.
        if (isUpdate) {
            // Validate uniqueness of property name and namespace together
            String sql = "select count(*) from project_property_def where project_definition_sk = ? and  property_def_sk <> ? and lower(property_nm) = lower( ? ) and lower(property_namespace_nm) = lower( ? )";
            // A null name or namespace still reaches this query; lower(null) matches nothing, so
            // the count is zero and only the required-field error is reported.
            int conflictCount = jdbcTemplate.queryForObject(sql, Integer.class, new Object[]{property.getProjectKey(), property.getId(), name, namespace});
            if (conflictCount > 0) {
                errors.add(new I18NMessage("services.project.properties.validation.uniqueness.fmt.txt", new Object[]{name, namespace}));
            }
        } else {
            // Validate uniqueness of property name and namespace together
            String sql = "select count(*) from project_property_def where project_definition_sk = ? and lower(property_nm) = lower( ? ) and lower(property_namespace_nm) = lower( ? )";
            int existingCount = jdbcTemplate.queryForObject(sql, Integer.class, new Object[]{property.getProjectKey(), name, namespace});
            if (existingCount > 0) {
                errors.add(new I18NMessage("services.project.properties.validation.uniqueness.fmt.txt", new Object[]{name, namespace}));
            }
        }

        // All errors are collected before throwing, so the caller sees every problem at once
        // rather than the first one.
        if(errors.size() > 0){
			if(isUpdate){
				throw new StressValidationException("services.project.properties.update.failed.txt", errors, "services.project.properties.validation.remediation.txt");
        	}else{
				throw new StressValidationException("services.project.properties.create.failed.txt", errors, "services.project.properties.validation.remediation.txt");
        	}
		}

        return property;
    }

    private void deletePropertyDetails(int propertyId) {
        String sql = "DELETE from project_property_detail where property_def_sk = ?";
        jdbcTemplate.update(sql, new Object[] { propertyId });
    }

    private void insertPropertyDetails(final int propertyId, final List<KeyValue> keyValues){
        String sql = "INSERT INTO project_property_detail (property_def_sk,key_nm,key_value_txt) values (?,?,?)";

        // The batch size comes from the list, so setValues is called once per entry with i from 0
        // to size minus 1.
        int [] counts = jdbcTemplate.batchUpdate(sql,
        		new BatchPreparedStatementSetter() {
        	public void setValues(PreparedStatement ps, int i) throws SQLException {
        	    KeyValue kv = keyValues.get(i);
        	    int ix = 1;
        	    ps.setInt(ix++, propertyId);
        	    ps.setString(ix++, kv.getKey());
        	    ps.setString(ix++, kv.getValue() );
        	}
        	public int getBatchSize() {
        	    return keyValues.size();
        	}
        });

        // Some drivers report a per-statement value other than a row count in a batch, so this
        // total is only for the debug log.
        int insertedCount = 0;
        for (int c : counts) {
            insertedCount += c;
        }
        log.debug("createPropertyDetails: num rows inserted into project_property_detail: " + insertedCount );
    }
    /**
     * Update a project property
     *
     * @param property
     * @return the updated ProjectProperty object
     */
    @Override
    @Transactional(propagation=Propagation.REQUIRED)
    public ProjectProperty updateProjectProperty(ProjectProperty property) throws StressValidationException{

        // Validate the property POJO
        property = validateProjectProperty(property, true);

        // set the user updating the property and the timestamp
        String user = RiskSessionHolder.getSession().getUser().getName();
        property.setUpdatedByUser(user);
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        property.setUpdatedTimestamp(timestamp);

        // The property's id, not its key, selects the row here and in the uniqueness check.
        int propertyKey = property.getId();

        // Update Project Property
        String sql = "UPDATE project_property_def SET property_nm = :name, property_desc = :description, updated_user_id ="
                + " :updatedByUser, updated_dttm = :updatedTimestamp, property_namespace_nm = :namespace where project_definition_sk = :projectKey and"
                + "  property_def_sk=:id and "
                + AccessControlService.accessControlService.getVisibilityWhereClause("project_property_def.project_definition_sk", ObjectType.Project);

        SqlParameterSource parameters = new BeanPropertySqlParameterSource(property);
        // No row: the property does not exist in this project (as for delete); its details are kept.
        if (namedParameterJdbcTemplate.update(sql, parameters) != 1) {
            throw new EmptyResultDataAccessException(1);
        }

        // Details are replaced wholesale: every existing row is removed and the submitted list
        // reinserted, so omitted entries are lost and an empty list clears them all.
        deletePropertyDetails(propertyKey);

        // Insert Property Details
        List<KeyValue> details = property.getProperties();
        if(details != null && details.size() > 0){

            insertPropertyDetails(propertyKey, details);
        }

        return property;
    }


    /**
     * List all project properties for a project that match the given search criteria
     *
     * @param projectKey The id key of the project
     * @param name property name
     * @param namespace namespace
     * @return List<ProjectProperty>
     *
     */
    @Override
    @Transactional(propagation=Propagation.SUPPORTS)
    public List<ProjectProperty> listProjectProperties(int projectKey, String name, String namespace) {
    	// Execute query to retrieve data from db
    	List<ProjectProperty> properties = loadProjectProperties(projectKey, null, name, namespace);
		return properties;
    }


    /**
     * Only keys of projects passing the access-control clause are returned; an unknown or hidden
     * project gives an empty collection.
     */
    @Override
    @Transactional(propagation=Propagation.SUPPORTS)
    public Collection<Integer> listProjectPropertyKeys(int projectKey) {
		// Execute query to retrieve data from db
		String sql = "select distinct property_def_sk from project_property_def where project_definition_sk = ?  AND "
                + AccessControlService.accessControlService.getVisibilityWhereClause("project_property_def.project_definition_sk", ObjectType.Project);
    	Collection<Integer> propertyKeys = jdbcTemplate.queryForList(sql, Integer.class,
                new Object[]{projectKey});
        return propertyKeys;
    }


    /**
     * Returns a project property that match the given search criteria
     *
     * @param projectKey The id key of the project
     * @param propertyKey property_def_sk
     * @return ProjectProperty
     *
     */
    @Override
    @Transactional(propagation=Propagation.SUPPORTS)
    public ProjectProperty getProjectProperty(int projectKey, int propertyKey) {
    	// Execute query to retrieve data from db
    	List<ProjectProperty> list = loadProjectProperties(projectKey, propertyKey, null, null);
    	// An empty result is reported as a Spring data-access exception expecting one row, the
    	// same type deleteProjectProperty throws.
    	if(list.isEmpty()){
    		throw new EmptyResultDataAccessException(1);
    	}
		return list.get(0);
    }

    /**
     * Load project properties from the data base
     *
     * @param projectKey The id key of the project
     * @param propertyKey property_def_sk
     * @param name property name
     * @param namespace namespace
     * @return List<ProjectProperty>
     */
    private List<ProjectProperty> loadProjectProperties(int projectKey, Integer propertyKey, String name, String namespace) {
    	ProjectPropertyExtractor projectPropertyExtractor = new ProjectPropertyExtractor();
    	List<ProjectPropertyExtractor.ProjectPropertyParam> params = new ArrayList<ProjectPropertyExtractor.ProjectPropertyParam>();
		List<Object> paramValues = new ArrayList<Object>();
		params.add(ProjectPropertyExtractor.ProjectPropertyParam.ProjectKey);
		paramValues.add(projectKey);
		// Only non-null filters are added, and each value is appended in the same order as its
		// parameter, so the extractor's placeholders line up with paramValues.
		if(propertyKey != null){
			params.add(ProjectPropertyExtractor.ProjectPropertyParam.Id);
			paramValues.add(propertyKey);
		}
		if(name != null){
			params.add(ProjectPropertyExtractor.ProjectPropertyParam.Name);
			// The name filter is trimmed but the namespace filter is passed as given.
			paramValues.add(name.trim());
		}
		if(namespace != null){
			params.add(ProjectPropertyExtractor.ProjectPropertyParam.Namespace);
			paramValues.add(namespace);
		}

    	String sql = projectPropertyExtractor.getSql(params, paramValues );
		// The extractor collects rows as a side effect; the query's own return value is not used.
		jdbcTemplate.query( sql, projectPropertyExtractor , paramValues.toArray());
		return projectPropertyExtractor.getProjectProperties();
    }

    /**
     * Delete a project property
     *
     * @param projectKey The id key of the project
     * @param propertyKey the property_def_sk
     */
    @Override
    @Transactional(propagation=Propagation.REQUIRED)
    public void deleteProjectProperty(int projectKey, int propertyKey) throws StressException {
        // The in-use check runs before the delete, inside the same transaction.
        verifyNoDataTaggedWithPropertyId(propertyKey);
        String whereClause = AccessControlService.accessControlService.getVisibilityWhereClause("project_property_def.project_definition_sk", ObjectType.Project);
        String sql = "DELETE from project_property_def where project_definition_sk = ? and property_def_sk = ? and " + whereClause;
        int count = jdbcTemplate.update(sql, new Object[] { projectKey, propertyKey });
        // Zero rows means the property does not exist, belongs to another project, or is hidden by
        // access control; all are reported as not found.
        if(count != 1)
        {
        	throw new EmptyResultDataAccessException(1);
        }
    }

    /**
     * Makes sure there is no data that are tagged with the passed property id, otherwise a StressException is thrown.
     *
     * @param propertyId
     * @throws StressException
     */
    private void verifyNoDataTaggedWithPropertyId(int propertyId) throws StressException{
        // The outer count is over the whole table whenever the inner exists holds, so any non-zero
        // value means the property is referenced.
        String sql = "select count(*) from data_point_value where exists(select 1 from data_point_value where property_def_sk = ?)";
        Integer exists = jdbcTemplate.queryForObject(sql, Integer.class, new Object[]{propertyId});
        // Comparing with an Integer unboxes it; a null result would throw here.
        if( 0 != exists ){
			throw new StressException("services.project.properties.delete.fail.in.use.fmt.txt", new Object[]{propertyId});
        }
    }

}
