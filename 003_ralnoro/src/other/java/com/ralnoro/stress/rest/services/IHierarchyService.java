/*
 * Declares the hierarchy configuration contract: hierarchies and their categories, mappings keyed
 * by vh keys, line items under a line-item hierarchy or a project, formulas built from sheet
 * header nodes, and item maps. Lookups come as int-keyed gets, case-insensitive name searches and
 * project-scoped lists, and line items can be loaded from an InputStream or a
 * FileLoader.FileResultSet.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyFormula;
import com.ralnoro.stress.config.bean.HierarchyItemMap;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.HierarchyMapping;
import com.ralnoro.stress.config.bean.HierarchyMaps;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Hierarchy services
 */
public interface IHierarchyService {

    //Hierarchy detail, to get hierarchyLevel and isSchemaHierarchy
    List<HierarchyDetail> listHierarchyDetails();

    //Hierarchy
    List<Hierarchy> listHierarchies();
    List<Hierarchy> listHierarchies(HierarchyCategory category);
    /**
     * There are three listHierarchies overloads: one for all hierarchies, one by
     * HierarchyCategory, and this one by a collection of int keys.
     */
    List<Hierarchy> listHierarchies(Collection<Integer> hierarchyKeys);
    List<Integer> listHierarchyKeys(int categoryKey);
    Hierarchy getHierarchy(int hierarchyId);
    HierarchyDetail getHierarchyDetail(int hierarchyId);
    Hierarchy getHierarchyByNameCaseInsensitive(String hierarchyName, String categoryName);
    /**
     * Pairs with getHierarchyByNameCaseInsensitive but returns only the int key for the same
     * hierarchy and category names.
     */
    int getHierarchyKeyByNameCaseInsensitive(String hierarchyName, String categoryName);
    Hierarchy createHierarchy(Hierarchy hierarchy);
    Hierarchy updateHierarchy(Hierarchy hierarchy);
    void deleteHierarchy(int hierarchyId);
    void deleteHierarchies(List<Integer> hierarchyIds);
    List<String> getTimePeriodTypes(int hierarchyId);
    String getTimePeriodId(int hierarchyId, String timePeriodType);
    /**
     * getScenarioHierarchyKey takes no arguments and returns the key as a plain int.
     */
    int getScenarioHierarchyKey();
    Hierarchy getHierarchyWithLiKey(int lineItemHierarchyKey, String liKey);
    /**
     * Has the same line-item hierarchy key and liKey parameters as getHierarchyWithLiKey.
     */
    Hierarchy getHierarchyWithLiKeyCaseInsensitive(int lineItemHierarchyKey, String liKey);
    Hierarchy getFirstHierarchy(String hierarchyCategoryName);
    Hierarchy getEntityHierarchy(int projectId);
    HierarchyDetail getEntityHierarchyDetail(int projectId);

    //Hierarchy Category
    List<HierarchyCategory> listHierarchyCategories();
    HierarchyCategory getHierarchyCategory(int categoryId);
    HierarchyCategory getHierarchyCategoryByNameCaseInsensitive(String name);
    HierarchyCategory createHierarchyCategory(HierarchyCategory category);
    void updateHierarchyCategory(HierarchyCategory category);
    /**
     * Takes an isScenario flag besides the category id, unlike updateHierarchyCategory, which
     * takes the whole bean.
     */
    void deleteHierarchyCategory(int categoryId, boolean isScenario);
    HierarchyCategory getScenarioHierarchyCategory();
    HierarchyCategory getEntityHierarchyCategory();
    HierarchyCategory getTimeHierarchyCategory();
    /**
     * listPeriodIds takes no arguments and returns period ids as strings.
     */
    List<String> listPeriodIds();

    //Hierarchy Mapping
    HierarchyMapping getHierarchyMapping(int vhKey);
    List<HierarchyMapping> listHierarchyMappings();
    HierarchyMapping createHierarchyMapping(HierarchyMapping mapping);
    /**
     * Takes and returns a List, unlike createHierarchyMapping, which handles a single mapping.
     */
    List<HierarchyMapping> createHierarchyMappings(List<HierarchyMapping> mapping);
    void deleteHierarchyMapping(int vhKey);
    void deleteHierarchyMappings(List<Integer> vhKeys);

    //Hierarchy Line Item
    List<HierarchyLineItem> listHierarchyLineItems(int projectId);
    List<HierarchyLineItem> listLeafHierarchyLineItems(int projectId);
    /**
     * The liKeys varargs may be omitted, which gives an empty array.
     */
    List<HierarchyLineItem> listHierarchyLineItems(int projectId, String... liKeys);
    HierarchyLineItem getHierarchyLineItemForHierarchy(int lineItemHierarchyKey, String liKey);

    List<String> listHierarchyLineItemKeys(int projectId);
    /**
     * Takes a raw where string rather than a project id.
     */
    List<String> listAllHierarchyLineItemKeys(String where);
    void createHierarchyLineItems(int lineItemHierarchyKey, List<HierarchyLineItem> lineItems);
    /**
     * Takes the line-item hierarchy bean and an InputStream, returns a list of HierarchyLineItem
     * and declares Exception; handleRegularHierLineItems takes a FileLoader.FileResultSet instead
     * and declares no checked exception.
     */
    List<HierarchyLineItem> handleHierarchyLineItemsAsInputStream(Hierarchy lineItemHierarchy, InputStream filePath) throws Exception;
    void handleUpdateHierarchyLineItems(int lineItemHierarchyKey, List<HierarchyLineItem> lineItems) throws Exception;
    List<HierarchyLineItem> handleRegularHierLineItems(Hierarchy lineItemHierarchy, FileLoader.FileResultSet inputResultSet);
    HierarchyLineItem getHierarchyLineItemForProject(int projectId, String liKey);

    /**
     * Has the same project id and liKey parameters as getHierarchyLineItemForProject.
     */
    HierarchyLineItem getHierarchyLineItemForProjectNonTransactional(int projectId, String liKey);

    //Hierarchy Formula
    //The headerNodes list is the collection of SheetHeaderNodes for the overall report; their order does not matter
    List<HierarchyFormula> listHierarchyFormulas(List<SheetHeaderNode> headerNodes, java.util.Map<String, List<SheetHeaderNode>> sheetLiKeyNodeMap);
    
    //returns aggregation formulas
    List<HierarchyFormula> listAggregationFormulas(List<SheetHeaderNode> headerNodes);

    //Hierarchy Item Map
    HierarchyItemMap getHierarchyLineItemMappings(int lineItemHierarchyKey);

    //Hierarchy Maps
    HierarchyMaps getHierarchyMaps(int projectId);

}
