package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.analytics.riskhp.api.Base36;
import com.ralnoro.analytics.riskhp.api.ItemType;
import com.ralnoro.analytics.riskhp.api.RiskFactor;
import com.ralnoro.analytics.riskhp.api.RiskFactorArray;
import com.ralnoro.analytics.riskhp.api.RiskFactorDriver;
import com.ralnoro.analytics.riskhp.api.RiskFactorGroup;
import com.ralnoro.analytics.riskhp.api.TypedVariable;
import com.ralnoro.analytics.riskhp.api.Variable;
import com.ralnoro.analytics.riskhp.api.VariableTree.Node;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.scenariorepo.api.VariableType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

/**
 * RowMapper for the risk hierarchy / risk factor catalog query.
 */
class NodeMapper implements RowMapper<Node> {

    @Override
    public Node mapRow(ResultSet rs, int rowNum) throws SQLException {
        String typeCd = rs.getString("variable_type_cd");
        // A null variable_type_cd is treated as a single risk factor, so rows with no type code
        // still map to a RiskFactor node.
        VariableType type = rs.wasNull() ?
                VariableType.SINGLE : VariableType.fromString(typeCd);
        switch (type) {
        case SINGLE:
            return buildRiskFactorNode(rs);

        case ARRAY:
            return buildArrayNode(rs);

        case GROUP:
            return buildGroupNode(rs);

        case DRIVER:
            return buildDriverNode(rs);

        case INSTRUMENT:
            return buildInstVarNode(rs);
        }

        // Reached only if fromString yields a type with no case above; the caller then receives a
        // null node for this row.
        return null;
    }


    /**
     * Initializes properties common to all variable objects.
     *
     * @param rs ResultSet
     * @param type ItemType the variable type
     * @param v V the variable object
     * @return V initialized variable object.
     * @throws SQLException if any error occurs accessing the ResultSet
     */
    private <V extends Variable> V populateVariable(ResultSet rs, ItemType type, V v)
            throws SQLException {
        v.setItemType(type);
        v.setName(rs.getString("variable_name"));
        v.setLabel(rs.getString("variable_label"));
        // The id is derived from the item type and name, so setItemType and setName must run
        // before this line; the same name under two types gives different ids.
        v.setId(Base36.encodeId(type, v.getName()));
        return v;
    }


    /**
     * Builds a {@code RiskFactor} variable node.
     *
     * @param rs ResultSet
     * @return Node holding a populated RiskFactor object.
     * @throws SQLException if an error occurs accessing the DB.
     */
    private Node buildRiskFactorNode(ResultSet rs) throws SQLException {
        RiskFactor rf = populateVariable(rs, ItemType.riskFactor, new RiskFactor());

        rf.setRole(rs.getString("rf_role"));
        rf.setVolatilityOfName(rs.getString("volof_name"));
        rf.setVolatilityByName(rs.getString("volby_name"));
        // getDouble returns 0 for SQL NULL, so wasNull is checked right after each read to store
        // NaN instead of a misleading 0.
        double base = rs.getDouble("historic_value");
        rf.setBaseValue(rs.wasNull() ? Double.NaN : base);
        double maturity = rs.getDouble("maturity_value");
        rf.setMaturity(rs.wasNull() ? Double.NaN : maturity);
        double maturityProvided = rs.getDouble("maturity_provided");
        rf.setMaturityProvided(rs.wasNull() ? Double.NaN : maturityProvided);
        rf.setMaturityUnits(rs.getString("maturity_unit"));

        return doBuildNode(rf);
    }


    /**
     *  Construct a {@code RiskFactorArray} node.
     *
     * @param rs ResultSet
     * @return Node holding a populated RiskFactorArray object.
     * @throws SQLException if an error occurs accessing the DB.
     */
    private Node buildArrayNode(ResultSet rs) throws SQLException {
        RiskFactorArray arr = populateVariable(rs, ItemType.riskFactorArray, new RiskFactorArray());

        arr.setRole(rs.getString("arr_role"));
        // Only "Y" in any case sets the flag; null, "N" or any other value leaves the array
        // without maturity.
        arr.setHasMaturity(StringUtils.equalsIgnoreCase(rs.getString("maturity_flg"), "Y"));

        return doBuildNode(arr);
    }


    /**
     * Construct a {@code RiskFactorGroup} node.
     *
     * @param rs ResultSet
     * @return Node holding a populated RiskFactorGroup object.
     * @throws SQLException if an error occurs accessing the DB.
     */
    private Node buildGroupNode(ResultSet rs) throws SQLException {
        RiskFactorGroup grp = populateVariable(rs, ItemType.riskFactorGroup, new RiskFactorGroup());

        return doBuildNode(grp);
    }


    /**
     * Construct a {@code RiskFactorDriver} group node.
     *
     * @param rs ResultSet
     * @return Node holding a populated RiskFactorDriver object.
     * @throws SQLException if an error occurs accessing the DB.
     */
    private Node buildDriverNode(ResultSet rs) throws SQLException {
        RiskFactorDriver drv = populateVariable(rs, ItemType.riskFactorDriver, new RiskFactorDriver());

        return doBuildNode(drv);
    }


    /**
     * Construct an {@code TypedVariable} node.
     *
     * @param rs ResultSet
     * @return Node holding a populated TypedVariable object.
     * @throws SQLException if an error occurs accessing the DB.
     */
    private Node buildInstVarNode(ResultSet rs) throws SQLException {
        TypedVariable var = populateVariable(rs, ItemType.instrumentVariable, new TypedVariable());

        return doBuildNode(var);
    }


    /**
     * Creates and initializes a hierarchy {@code Node}.
     *
     * @param var V the variable
     * @return Node an initialized Node object
     */
    private <V extends Variable> Node doBuildNode(V var) {
        Node node = new Node(var.getItemType(), var);

        // The self link is built from the encoded id, e.g. "/variables/" followed by the Base36 id
        // of the variable.
        Link selfLink = LinkUtils.makeLink("GET", "self", "/variables/" + var.getId());
        node.setSelfLink(selfLink);

 		// generate link to collection members
		ItemType type = var.getItemType();
		// Only collection types (arrays, groups, drivers) get a members link; single risk factors
		// and instrument variables keep just the self link.
		if (type == ItemType.riskFactorArray ||
			type == ItemType.riskFactorGroup ||
			type == ItemType.riskFactorDriver) {
			// The members URI is made relative to the self link URI, so it changes whenever the id
			// or self path changes.
			Link memberLink = LinkUtils.makeLink("GET", "members",
				LinkUtils.makeRelativeUri(selfLink.getUri(), "members", null),
				"application/vnd.sas.collection+json;charset=utf-8");
			node.setLinks(Arrays.asList(selfLink, memberLink));
		}
		return node;
	}
}
