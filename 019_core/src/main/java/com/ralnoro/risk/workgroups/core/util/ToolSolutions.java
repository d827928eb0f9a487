package com.ralnoro.risk.workgroups.core.util;

import com.ralnoro.risk.workgroups.api.UserSolutionDetails;
import com.ralnoro.risk.workgroups.api.base.SolutionDetailAttributes;
import com.ralnoro.risk.workgroups.api.base.SolutionSummaryAttributes;
import com.ralnoro.risk.workgroups.core.obj.RiskSolution;
import com.ralnoro.risk.workgroups.core.obj.SolutionContainer;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.PropertyInterface;
import com.ralnoro.services.information.metadata.PropertySetInterface;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility method for interactions with the AH solution in the metadata.
 */
public class ToolSolutions extends ToolBase {
    /** The high performance risk twelve byte*/
    public static final String HPRISK12BYTE = "hprisksvrc";

    /** The risk factor workbench twelve byte*/
    public static final String RFW12BYTE = "stresssvrc";
    
    /** The IM-port twelve byte*/
    public static final String MIMP12BYTE = "modimpsvrc";

    /** The metadata solution definition is 12 bytes. */
    public static final String[] RISK_TWELVE_BYTES = new String[] {
            HPRISK12BYTE, RFW12BYTE };

    /** This is the metadata property that identifies a registered risk work group. */
    public static final String REGISTERED_SOLUTION_PROPERTY = "@Name='risk.work.group.enabled' and @DefaultValue='true'";
    /** This is the metadata property that holds the solution root directory. */
    public static final String ROOT_DIR_PROPERTY = "@Name='root.dir'";
    /** This is the metadata property set name for the application configuration. */
    public static final String APPLICATION_PROPERTY_SET = "Application Configuration";

    /**
     * Create an instance of the risk solutions helper.
     *
     * @param uc required for metadata callback.
     */
    public ToolSolutions(UserContextInterface uc) {
        super(uc);
    }

    /**
     * Retrieves a software component object in the metadata repository.
     *
     * @param twelveByte The 12 byte providing the solution code.
     * @return The software component object.
     * @throws Exception the method had problems getting the solution and properties.
     */
    public SoftwareComponentInterface getSWC(String twelveByte) throws Exception {
        // Returns only the first match when several components share the identifier, and null when
        // none match. The properties map declared here is never read.
        Map<String,String> properties = new HashMap<String,String>();

        // Note: ClassIdentifier is ASCII
        String omrQuery = "<XMLSelect search=\"SoftwareComponent" + "[@ClassIdentifier = '"
                + escapeSearchValue(twelveByte) + "']" + "\"/>";

        List<?> swcs = getMetadataObjects("SoftwareComponent", omrQuery);

        SoftwareComponentInterface swc = null;
        if (swcs != null && swcs.size() > 0) {
            swc = (SoftwareComponentInterface) swcs.get(0);
        } else {
            return null;
        }
        return swc;
    }

    /**
     * Returns the properties of a given software component.
     *
     * @param twelveByte
     * @return a map of name to value of the properties.
     * @throws ServiceException, RemoteException We have problems getting the properties.
     */
    public Map<String,String> getSWCProperties(String twelveByte) throws Exception {
        // A missing component gives an empty map.
        SoftwareComponentInterface swc = getSWC(twelveByte);
        if (swc == null) {
            return new HashMap<String,String>();
        }
        return getSWCProperties(swc);
    }

    /**
     * Escapes a value placed inside a single quoted literal of an XMLSelect search attribute.
     *
     * @param value the literal value.
     * @return the escaped value.
     */
    private static String escapeSearchValue(String value) {
        // String.valueOf turns a null value into the text "null", so the query is still built. The
        // ampersand is replaced before the other characters, so the entities added afterwards are
        // not escaped a second time.
        return String.valueOf(value)
                .replace("'", "''")
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Lets get the registered risk solutions.
     *
     * @return the list of solutions.
     * @throws ServiceException and RemoteException if we have problems connecting to the metadata repository.
     */
    public List <RiskSolution> getRegisteredSolutions() throws Exception {
        // No identifier clause is given, so any software component whose Application Configuration
        // set has the enabled property with default value true is returned, whatever its twelve
        // byte.
        String omrQuery = buildSoftwareComponentQuery(null, REGISTERED_SOLUTION_PROPERTY);
        return getRiskSolutions(omrQuery);
    }

    /**
     * Lets get all of the risk solutions including registered and unregistered. This
     * necessary when checking the whole repository before adding a new group, which is important
     * since newly registered solutions must exist in every other groups (a.k.a backward compatibility).
     *
     * @return the list of solutions.
     * @throws ServiceException and RemoteException if we have problems connecting to the metadata repository.
     */
    public List <RiskSolution> getRiskSolutions() throws Exception {
        // 1st we need to build the list of twelve bytes.
        StringBuilder criteria = new StringBuilder();
        // For the two entries in RISK_TWELVE_BYTES this builds " ( @ClassIdentifier='hprisksvrc'
        // or @ClassIdentifier='stresssvrc' ) ". MIMP12BYTE is not in that array and is not
        // searched here. The brackets keep the or-chain as a single predicate when
        // buildSoftwareComponentQuery wraps it.
        criteria.append(" ( ");

        for (int ij = 0; ij < RISK_TWELVE_BYTES.length; ij++) {
            String twelveByte = RISK_TWELVE_BYTES[ij];
            String queryPiece = "@ClassIdentifier='" + twelveByte + "'";
            // every piece after the first is joined with an "or"
            if (ij != 0) {
                criteria.append(" or ");
            }
            criteria.append(queryPiece);
        }
        criteria.append(" ) ");

        // we have the first part! We can create the full query now.
        String omrQuery = buildSoftwareComponentQuery(criteria.toString(), ROOT_DIR_PROPERTY);

        return getRiskSolutions(omrQuery);
    }

    /**
     * Procedure that contains logic that turns an omr query into a list of RiskSolution.
     *
     * @param omrQuery the query string to pass to the meta repository.
     * @return  the associated list of solutions.
     */
    public List <RiskSolution> getRiskSolutions(String omrQuery) throws Exception {
        // Never returns null. An empty result, non-component entries and components without
        // application properties all leave the list shorter or empty.
        List <RiskSolution> solutions = new ArrayList<RiskSolution>();
        List<?> results = super.getMetadataObjects("SoftwareComponent", omrQuery);
        if (results == null || results.size() == 0) {
            return solutions;
        }
        for (int ij = 0; ij < results.size(); ij++) {
            Object o = results.get(ij);
            if (o == null || !(o instanceof SoftwareComponentInterface)) {
                continue;
            }

            SoftwareComponentInterface swc = (SoftwareComponentInterface) o;
            RiskSolution solution = fillRiskSolution(swc);
            if (solution != null) {
                solutions.add(solution);
            }
        }
        return solutions;
    }

    /**
     * Fills out the risk solution object based on the passed in software component.
     *
     * @param swc the meta data object to convert to a solution.
     * @return the filled out solution object. Null if the swc is null!
     * @throws RemoteException
     * @throws ServiceException
     */
    public RiskSolution fillRiskSolution(SoftwareComponentInterface swc)
            throws RemoteException, ServiceException {
        if (swc == null) {
            return null;
        }

        // A component with no Application Configuration properties gives null, so getRiskSolutions
        // leaves it out of its list.
        Map<String,String> map = getSWCProperties(swc);
        if (map.size() == 0) {
            return null;
        }

        RiskSolution solution = new RiskSolution();
        // The properties are copied before the identity fields are set from the component.
        solution.getProperties().putAll(map);
        solution.setTwelveByte(swc.getClassIdentifier());
        solution.setSWCName(swc.getName());
        solution.setName(swc.getProductName());

        return solution;
    }

    /**
     * Retrieves the properties for the application configuration property set.
     *
     * @param swc The metadata object to retrieve from the metadata server.
     * @return a map of key and values in the property set.
     * @throws ServiceException
     * @throws RemoteException
     */
    public Map<String,String> getSWCProperties(SoftwareComponentInterface swc)
            throws ServiceException, RemoteException {
        // The map is empty, never null, when the component has no property sets or no properties
        // in the Application Configuration set. When two properties share a name, the later one
        // overwrites the earlier one in the map.
        Map<String,String> map = new HashMap<String,String>();

        List<PropertySetInterface> propertySets = swc.getPropertySets();
        if (propertySets == null || propertySets.size() == 0) {
            return map;
        }

        List<String> stopDups                   = new CaseInsensitiveList();
        List<PropertyInterface> objectProperties  = new ArrayList<PropertyInterface>();
        getPropertySetProperties(APPLICATION_PROPERTY_SET, propertySets, stopDups, objectProperties);
        if (objectProperties.size() == 0) {
            return map;
        }

        for (int ij = 0; ij < objectProperties.size(); ij++) {
            PropertyInterface property = objectProperties.get(ij);
            map.put(property.getName(), property.getValue());
        }

        return map;
    }

    /**
     * Add only unique solutions to the given list which came from the given property list.
     *
     * @param properties the list of properties to look for a solution and add to the solution list.
     * @param solutions  the list of solutions to update with a new solution and details.
     * @throws ServiceException
     * @throws RemoteException
     */
    public void fillSolutionsDetails(List<PropertyInterface> properties, List<SolutionDetailAttributes>  solutions)
                                    throws RemoteException, ServiceException {
        // Only RWG_Solution properties become entries. The internal workgroup twelve bytes are
        // skipped, and duplicate names are dropped without regard to case, so the first occurrence
        // is the one kept.
        List<String> stopDups = new CaseInsensitiveList();
        if (properties == null || properties.size() == 0) {
            // we are done!
            return;
        }

        for (PropertyInterface property : properties) {
            WorkGroupPropertyName propName = WorkGroupPropertyName.fromString(property.getName());
            if (propName == null || !propName.equals(WorkGroupPropertyName.SOLUTION_FLAG)) {
                continue;
            }

            // some twelve bytes are excluded from the solution list.
            SolutionDetailAttributes sd = new SolutionDetailAttributes();
            fillSolutionDetails(sd, property);
            String twelveByte = sd.getTwelveByte();
            if (twelveByte != null &&
                    ( twelveByte.equalsIgnoreCase("rskwkgpsvrc") ||
                      twelveByte.equalsIgnoreCase("rskwkgpmid") )) {
                continue;
            }

            // The name is the twelve byte, or the directory name when no twelve byte was present
            // (see fillSolutionDetails).
            if (stopDups.contains(sd.getName())) {
                continue;
            }

            stopDups.add(sd.getName());
            solutions.add(sd);
        }

        return;
    }

    /**
     * Given the metadata solution property, this method fills out the detail object.
     * Now, since the solutions objects are a subset of user objects, we are going to reuse the risk user attributes
     * class and remove the user specific properties.
     *
     * @param sd              the solution detail or summary to set the details in.
     * @param solutionProperty the metadata property that must have all the details to make up the solution.
     * @throws ServiceException
     * @throws RemoteException
     * @see fillSolutionAttributes to see the reverse direction.
     */
    public void fillSolutionDetails(SolutionSummaryAttributes sd, PropertyInterface solutionProperty)
            throws ServiceException, RemoteException {

        // Location fields are only written when sd is a detail object. A summary object gets only
        // the id, name and display fields.
        boolean isDetails = sd instanceof SolutionDetailAttributes;
        SolutionDetailAttributes details = isDetails ? (SolutionDetailAttributes) sd : null;

        // 1st we need to get the name
        List<PropertyInterface> properties = solutionProperty.getObjectProperties();
        // With no sub-properties the method returns before the name fallback below, so sd stays
        // unchanged.
        if (properties == null || properties.size() == 0) {
            return;
        }

        for (PropertyInterface property : properties) {
            WorkGroupPropertyName propertyName = WorkGroupPropertyName.fromString(property.getName());
            if (propertyName == null) {
                continue;
            }

            String value = property.getValue();

            switch (propertyName) {
                // no longer will we support the solution name it is the 12 byte
                // the friendly name should be where we get the directory name as well.
                case SOLUTION_TWELVE_BYTE:
                    // The twelve byte fills id, twelve byte and name at the same time, so a
                    // solution is identified by its twelve byte.
                    sd.setId(value);
                    // we should assume that the twelve bytes is what we use going forward.
                    // we migrate the input to the twelve byte.
                    sd.setTwelveByte(value);
                    sd.setName(value);
                    break;
                case SOLUTION_LOCATION:
                    if (isDetails) {
                        details.setLocation(value);
                    }
                    break;
                case SOLUTION_LOCATION_TYPE:
                    if (isDetails) {
                        details.setLocationType(value);
                    }
                    break;
                case SOLUTION_LOCATION_OPTION:
                    if (isDetails) {
                        details.setLocationOptions(value);
                    }
                    break;
                case SOLUTION_NAME:
                    sd.setDirectoryName(value);
                    sd.setDisplayName(value);
                    break;
                default:
                    // NoOp for now!
            }
        }

        // the solutions name should equal the twelve bytes.
        if (sd.getName() == null || sd.getName().length() == 0) {
            sd.setName(sd.getDirectoryName());
        }

        return;
    }
    
    /**
     * Fills the destination solution attribute specifications.  The only assumption
     * is the ID is the TWELVE_BYTE.
     *
     * @param source     the source with all of the attributes filled in.
     * @param target     the target to fill with the source attributes.
     * @throws ServiceException
     * @throws RemoteException
     * @see fillSolutionDetails to see the reverse direction.
     */
    public void fillSolutionAttributes(SolutionSummaryAttributes source, SolutionSummaryAttributes target)
            throws ServiceException, RemoteException {
        // A null on either side makes this a no-op. Location fields and access flags are copied
        // only when both objects have the matching subtype.
        if (source == null || target == null) {
            return;
        }

        fillBaseAttributes(source, target);
        
        target.setTwelveByte(source.getTwelveByte());
        target.setDirectoryName(source.getDirectoryName());
        if (source instanceof SolutionDetailAttributes && target instanceof SolutionDetailAttributes) {
            SolutionDetailAttributes sourceD = (SolutionDetailAttributes) source;
            SolutionDetailAttributes targetD = (SolutionDetailAttributes) target;
            targetD.setLocation(sourceD.getLocation());
            targetD.setLocationType(sourceD.getLocationType());
            targetD.setLocationOptions(sourceD.getLocationOptions());
        }

        if (source instanceof UserSolutionDetails && target instanceof UserSolutionDetails) {
            UserSolutionDetails usource = (UserSolutionDetails) source;
            UserSolutionDetails utarget = (UserSolutionDetails) target;
            
            utarget.setCanAccessLocation(usource.getCanAccessLocation());
            utarget.setLocationExists(usource.getLocationExists());
        }
    }

    /**
     *
     * Builds a software component query based on the criteria passed in.
     *
     * @param swcIdentifierClause should only be the criteria for the container element which is SoftwareComponent.
     * @param propertyClause should only be the criteria within the property element see the reference table.
     * @return the associated query string.
     */
    public String buildSoftwareComponentQuery(String swcIdentifierClause, String propertyClause) {
        // Example: buildSoftwareComponentQuery(null, REGISTERED_SOLUTION_PROPERTY) gives
        // <XMLSelect search="SoftwareComponent[PropertySets/PropertySet[@Name = 'Application
        // Configuration']/SetProperties/Property[@Name='risk.work.group.enabled' and
        // @DefaultValue='true']]"/>. The clauses are inserted unescaped, so callers must pass
        // well-formed criteria.
        StringBuilder clause = new StringBuilder();

        clause.append("<XMLSelect search=\"SoftwareComponent");

        if (swcIdentifierClause != null && swcIdentifierClause.length() > 0) {
            clause.append("[" + swcIdentifierClause + "]");
        }

		if (propertyClause != null && propertyClause.length() > 0) {
			clause.append("[");
			clause.append("PropertySets/PropertySet[@Name = '"
					+ APPLICATION_PROPERTY_SET + "']/SetProperties/Property");

			clause.append("[");
			clause.append(propertyClause);
			clause.append("]");

			clause.append("]");
		}

		clause.append("\"/>");
		return clause.toString();
    }

	/**
	 * Add only unique solutions to the given list.
	 * 
	 * @param container
	 *            The solution container to add to.
	 * @param properties
	 *            The properties to retrieve the solution details.
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	public void fillSolutionsDetails(SolutionContainer container,
			List<PropertyInterface> properties) throws RemoteException,
			ServiceException {
		// This follows the same filtering and de-duplication rules as the list overload, but the
		// entries are created by the container and added to it.
		List<String> stopDups = new CaseInsensitiveList();
		if (properties == null || properties.size() == 0) {
			// we are done!
			return;
		}

		for (PropertyInterface property : properties) {
			WorkGroupPropertyName propName = WorkGroupPropertyName
					.fromString(property.getName());
			if (propName == null
					|| !propName.equals(WorkGroupPropertyName.SOLUTION_FLAG)) {
				continue;
			}

			// some twelve bytes are excluded from the solution list.
			SolutionDetailAttributes sd = container.createSolutionInstance();
			fillSolutionDetails(sd, property);
			String twelveByte = sd.getTwelveByte();
			if (twelveByte != null
					&& (twelveByte
							.equalsIgnoreCase("rskwkgpsvrc") || twelveByte
							.equalsIgnoreCase("rskwkgpmid"))) {
				continue;
			}

			if (stopDups.contains(sd.getName())) {
				continue;
			}

			stopDups.add(sd.getName());
			container.addSolution(sd);
		}

		return;
	}
}
