package com.ralnoro.risk.common.dimensions.objs;

import com.ralnoro.risk.common.RiskException;
import com.ralnoro.risk.common.dimensions.types.RiskDimObjectType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *
 * <p>Interface for all Risk Dimension EnvironmentSummary Objects.</p>
 *
 *
 */
public interface RiskDimEnvironmentSummary extends RiskDimObject
{

    /**
     * Populates all environment objects.
     * @throws RiskException
     */
    public void populate() throws RiskException;

    /**
     * Populates all environment objects.
     * @param excludeSystemObjects If true, objects marked as system object will not be added.
     * @throws RiskException
     */
    public void populate(boolean excludeSystemObjects) throws RiskException;

    /**
     * Clears out the object names from memory.
     */
    public void clear();

    /**
     * Returns a list of the specified objects type name and name_id.
     * @param typeId         The object type (RD_DIM_OBJ_TYPE_RSA_ID, etc.).
     *
     * @return The list of the specified objects type name and name_id.
     * @throws RiskException
     */
    public List<String[]> getNames(RiskDimObjectType typeId) throws RiskException;


    /**
    *
    * Returns a list of the specified object type name_id.
    * @param oType The object type.
    *
    * @return  The list of the specified objects type name_id.
    * @throws RiskException
    */
   public List<String> getNameIDs(RiskDimObjectType oType) throws RiskException;

    /**
     * Returns a list of Risk Dim Objects for the specified object type and specified names.
     * @param objectType The risk dim object type (RD_OBJ_TYPE_PORTFOLIO_FILTER, etc.).
     * @param names  The names to return, or null if all object names of the specified type wanted.
     * @return The list of objects.
     * @throws RiskException
     */
    public List<RiskDimObject> getRiskDimObjs(RiskDimObjectType objectType, String[] names) throws RiskException;

    /**
     * Returns the project names whose specified object type names are used in.
     * @param objectType The risk dim object type (RD_OBJ_TYPE_PORTFOLIO_FILTER, etc.).
     * @param objectNames  The object names whose usage the project names should be returned for.
     * @return Returns the project names whose specified object type names are used in.
     * @throws RiskException
     */
    public Map<String,List<String>> getProjectNamesAssociated(RiskDimObjectType objectType, String... objectNames)
    throws RiskException;

    /**
     * Returns the list of portfolio filters.
     * @return  Returns the list of portfolio filters.
     * @throws RiskException
     */
    public List<RiskDimPortfolioFilter> getPortfolioFilters() throws RiskException;

    /**
     * Returns the list of portfolio filters by name.
     * @param names The names of the filters to return.
     * @return      The list of portfolio filters, truncated/sorted to only contain the requested names.
     * @throws RiskException
     */
    public List<RiskDimPortfolioFilter> getPortfolioFilters(String[] names) throws RiskException;


    /**
     * Returns a list of all portfolio filter names.
     * @return A list of all portfolio filter names.
     * @throws RiskException
     */
    public List<String[]> getPortfolioFilterNames() throws RiskException;

    /**
     * Returns a list of the PortfolioInputList with the named list, or null if not found.
     * @param listName  the name of the portfolio input list (null for all).
     * @return  A list of the PortfolioInputList object, or null if not found.
     * @throws RiskException
     */
    public List<RiskDimPortfolioInputList> getPortfolioInputList(String[] listName)
                                                                          throws RiskException;
    /**
     * Library names for detail and index data. The setters only record the names, and nothing here
     * checks that the libraries exist.
     */
    public String   getDetailLib();
    public void     setDetailLib(String libary);
    public void     setIndexLib(String library);
    public String   getIndexLib();

    /**
     * Indicates whether this environment summary object has been populated.
     * @return Returns true if this environment summary object has been populated.
     */
    public boolean isPopulated();

    /**
     * Naming helpers for new objects of the given type. Callers pass a type, a candidate name and,
     * where text is localized, a locale. Name duplication elsewhere in these objects is judged
     * case insensitively, so callers should expect case-only variants to count as duplicates. Each
     * helper declares the broad Exception rather than RiskException, so callers must catch
     * Exception.
     */
    public String getDuplicateName(RiskDimObjectType objectType, String name) throws Exception;
    /**
     * Returns a starting name for a new object of the type, in the wording of the given locale.
     */
    public String getDefaultName(RiskDimObjectType objectType, Locale locale) throws Exception;
    /**
     * Derives a name from the duplicate name that does not clash with existing objects of the
     * type, in the wording of the given locale.
     */
    public String getUniqueName(RiskDimObjectType objectType, String duplicateName, Locale locale) throws Exception;
    /**
     * Returns an int status for the name rather than a boolean, so callers must compare against
     * the codes the implementation defines.
     */
    public int    validateName(RiskDimObjectType objectType, String name) throws Exception;
}
