package com.ralnoro.risk.common.dimensions.objs;

import com.ralnoro.risk.common.RiskException;
import com.ralnoro.risk.common.dimensions.objs.vars.RiskDimVariable;

import java.util.List;

/**
 *
 * <p>Interface for all Risk Dimension PortfolioFile Objects.</p>
 *
 *
 */
public interface RiskDimPortfolioFile extends RiskDimObject
{

    /**
     * @return The output library name for this file.
     */
    public String getOutLibName();

    /**
     * Sets the output library name for this file.
     * @param outlibname The library name to write the output to.
     */
    public void   setOutLibName(String outlibname);

    /**
     * @return The position file name for this file.
     */
    public String getPositionName();

    /**
     * Sets the position file name.
     * @param position The position file name for this file.
     */
    public void   setPositionName(String position);

    /**
     * @return The portfolio file name for this file.
     */
    public String getFileName();

    /**
     * Sets the portfolio file name.
     * @param filename The portfolio file name for this file.
     */
    public void   setFileName(String filename);
    /**
     * Indicates whether minimize is enabled.
     * @return Whether minimize is enabled for this file.
     */
    public boolean isMinimizeEnabled();

    /**
     * Sets whether minimize is enabled for this file.
     * @param enable Whether minimize is enabled
     *
     */
    public void   setMinimizeEnabled(boolean enable);

    /**
     * Indicates whether trade order method should be used.
     * @return Whether trade order is enabled for this file.
     */
    public boolean isTradeOrderEnabled();

    /**
     * Sets whether trade order should be used for this file.
     * @param enable Whether trade order is enabled
     *
     */
    public void    setTradeOrderEnabled(boolean enable);


    /**
     * Returns the name of the cross classification to use.
     * @return The name of the cross classification to use.
     *
     */
    public String getCrossClassificationName();

    /**
     * Sets the name of the cross classification to use.
     * @param _name The name of the cross classification to use.
     */
    public void   setCrossClassificationName(String _name);

    /**
     * Adds a new filter name to use to the existing list of filters.
     * @param filterName The name of the filter to add.
     * @return Returns true if the name was added.
     */
    public boolean addPortfolioFilterName(String filterName);

    /**
     * Removes  a filter name to use from the existing list of filters.
     * @param filterName The name of the filter to remove.
     * @return Returns true if the name was removed.
     */
    public boolean removePortfolioFilterName(String filterName);

    /**
     * Returns an array of filter names we're using.
     * @return An array of filter names we're using.
     */
    public String[] getPortfolioFilterNames();

    /**
     * Applies the specified filter names to the portfolio file
     * objects  (cashflow datasets, etc.).
     * @param filterNames The names of the existing filters to apply.
     * @throws RiskException
     *
     */
    public void applyFilters(String[] filterNames)
    throws RiskException;

    /**
     * Applies the specified filters to the portfolio file objects (cashflow datasets, etc.).
     * @param filters The filters to apply.
     * @throws RiskException
     */
    public void applyTemporaryFilters(RiskDimPortfolioFilter[] filters)
    throws RiskException;

    /**
     * Return the list of currently applied filter names.
     * @return The currently applied filter names.
     */
    public String[] getAppliedFilterNames();

    /**
     * Dataset names used for this file's variables and filter outputs. The index, quadratic and
     * cash flow datasets are the ones that applyFilters and applyTemporaryFilters act on.
     */
    public String   getVariableDataSetName();
    public void     setVariableDataSetName(String _name);
    /**
     * Builds a variable dataset name from the given timestamp. It is a separate step from
     * setVariableDataSetName, so the caller decides whether to store the result.
     */
    public String   constructVariableDataSetName(String currentTimeStamp);
    public String   getDatasetNameFilterIndex();
    public String   getDatasetNameFilterQuadratic();
    public String   getDatasetNameFilterCashFlow();

    public String   getDatasetNameInstrumentVarsAndValues();

    /**
     * Both spellings are declared, so every implementation must supply both, and callers may use
     * either.
     */
    public List<String>  getPotentialFilterVariablesNames();
    public List<String>  getPotentionFilterVariablesNames();

    public RiskDimVariable               getVariable(String varName)
    throws RiskException;

    /**
     * Lists the instruments of a type held in the named dataset.
     */
    public List<String>      getInstrumentNames(String instrType, String dataSetName);

    public List<String>      getAllVariableNames();

    public List<String>      getInstrumentTypeNames()
    throws RiskException;


    /**
     * Selects one instrument by type, dataset and position. The id overload below looks it up by
     * identifier instead.
     */
    public RiskDimPortfolioInstrument getInstrument(String instrType, String dataSetName, Integer index)
    throws RiskException;

    public RiskDimPortfolioInstrument getInstrument(String id)
    throws RiskException;


    public List<String>              getCashFlowLegs()
    throws RiskException;

    /**
     * Reports whether portfolio data changed since the named watchdog last looked. Different
     * watchdog names let callers track changes independently.
     */
    public boolean              isPortfolioDataChanged(String watchdogName)
    throws RiskException;

    /**
     * Names the results library to use when no filters are applied.
     */
    public String               getPortfolioResultsLibraryNoFilter();

    /**
     * Records which datasets were modified, so later change checks can see them.
     */
    public void                 registerModifiedDatasets()
    throws RiskException;

}
