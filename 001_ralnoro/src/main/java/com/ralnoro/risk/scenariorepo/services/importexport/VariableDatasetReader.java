package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.analytics.riskhp.api.ItemType;
import com.ralnoro.analytics.riskhp.api.RiskFactorGroup;
import com.ralnoro.analytics.riskhp.api.VariableTree;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Reads typed values from a ResultSet over a scenario dataset, using enum constant names as column
 * names.
 */
public class VariableDatasetReader 
{

    /**
     * Utility to determine if a dataset has certain required columns.
     * 
     * @param names   column names in the dataset.
     * @param required list of required column names
     */
    protected static boolean isDatasetType(Set<String> names, Enum<?>[] required) 
    {
        // Duplicates in required count more than once against a set of names, so a repeated
        // required column makes this false.
        int count = 0;
        for (Enum<?> e : required) {
            if (names.contains(e.name())) {
                count++;
            }
        }

        return count == required.length;
    }




    /**
     * Utility to build a select statement to read the dataset. While each
     * dataset must contain certain required columns, if they all contain
     * optional columns they must be in a particular order. To achieve
     * this here, we pass in the superset of all possible columns in the
     * required order, and then filter down to only the columns actually found 
     * in the dataset.
     * 
     * @param columns any or all columns that can possibly be found.
     * @param names names of columns found.
     * @param dataSet name of dataset
     * @return the select statement
     */
    protected static <E extends Enum<?>> String buildSelectStatement(E[] columns, Set<String> names, String dataSet)
    {
        // The column order comes from the columns array, not from the dataset; a dataset with none
        // of them yields "select  from ...", which is invalid SQL.
        String       sep = "";
        StringBuilder sb = new StringBuilder();

        sb.append("select ");
        for (Enum<?> e : columns) {
            if (names.contains(e.name())) {
                sb.append(sep).append(e.name());
                sep = ",";
            }
        }
        // Only the dataset name is escaped; column names come from enum constants.
        sb.append(" from _scenlib.").append(StringEscapeUtils.escapeSql(dataSet)).append(";");

        return sb.toString();
    }








    public VariableDatasetReader(ResultSet rs) 
    {
        this.rs = rs;
    }


    private ResultSet rs;
    protected ResultSet getResultSet() {
        return rs;
    }





    /**
     * Group names are matched case-insensitively, so "Rates" and "RATES" share one node, labelled
     * with whichever spelling came first.
     */
    private Map<String,VariableTree.Node> groupMap = new TreeMap<String, VariableTree.Node>(String.CASE_INSENSITIVE_ORDER);
    protected Map<String,VariableTree.Node> getGroupMap() {
        return groupMap;
    }


    /**
     * getGroupNode finds a node in the VariableTree corresponding to the group
     * specified. If it does not exist, create it and return the reference.
     **/
    protected VariableTree.Node getGroupNode(String groupName) 
    {
        VariableTree.Node groupNode = getGroupMap().get(groupName);
        if (groupNode == null) 
        {
            RiskFactorGroup group = new RiskFactorGroup();
            group.setItemType(ItemType.riskFactorGroup);
            group.setName(groupName);
            group.setLabel(groupName);

            groupNode = new VariableTree.Node(group.getItemType(), group);
            groupMap.put(groupName, groupNode);
        }

        return groupNode;
    }





    //?!  It may not be valid to trim it.  Right now that's what we're doing,
    //?!  but it may need to change.  For preservation of
    //?!  data outside this code, including import/export, it must not be trimmed
    //?!  or modified otherwise, unless it's for specific code usage.
    public String getString(Enum<?> column) throws SQLException {
        return StringUtils.trim(rs.getString(column.toString()));
    }


    /**
     * returns a trimmed string value for any column that exists and is non-null;
     * return null if the column is missing or has a null value.
     **/
    public String getOptionalString(Enum<?> column) throws SQLException {
        return hasColumn(column) ? getString(column) : null;
    }

    /**
     * Get the int value of a column.
     * If the column is absent or null, return 0.
     */
    public int getOptionalInt(Enum<?> column) throws SQLException {
        return hasColumn(column) ? getInt(column) : 0;
    }


    /**
     * Get the int value of a column.
     * If it is null, return 0.
     */
    public int getInt(Enum<?> column) throws SQLException {
        // JDBC returns 0 for SQL NULL here, so a null and a real 0 cannot be told apart.
        return rs.getInt(column.toString());
    }


    /**
     * If the column exists and is non-null, return the double value;
     * otherwise return NaN.
     **/
    public double getOptionalNumber(Enum<?> column) throws SQLException {
        return hasColumn(column) ? getNumber(column) : Double.NaN;
    }

    /**
     * Get the double value of a column.
     * If it is null, return Double.NaN.
     */
    public double getNumber(Enum<?> column) throws SQLException {
        double d = rs.getDouble(column.toString());

        // wasNull() must be checked right after getDouble, before any other read on the result
        // set.
        return rs.wasNull() ? Double.NaN : d;
    }


    /**
     * Test for whether the dataset reader has a certain column defined.
     * @param column
     * @return true if the column is present
     */
    public boolean hasColumn(Enum<?> column) {
        try {
            // findColumn throws for an unknown name instead of returning a negative index, so the
            // catch is what yields false.
            return rs.findColumn(column.toString()) >= 0;
        }
        catch (SQLException x) {
            return false;
        }
    }




}
