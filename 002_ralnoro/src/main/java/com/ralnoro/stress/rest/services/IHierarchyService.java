/*
 * Declares the hierarchy model operations: dimension categories, dimensions and their members,
 * hierarchies and their details, hierarchy categories, mappings, line items, formulas and exports
 * to CSV bytes. Several entity kinds share one shape of calls, namely list, get by int key,
 * create, update and delete, and some add a case-insensitive name lookup or a delete that takes a
 * list of keys. Line items and members enter from an InputStream, from a FileLoader.FileResultSet
 * or from an in-memory list. Only the stream imports, the CSV exports and
 * handleUpdateHierarchyLineItems declare exceptions.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.DimensionCategory;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyFormula;
import com.ralnoro.stress.config.bean.HierarchyItemMap;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.HierarchyMapping;
import com.ralnoro.stress.config.bean.HierarchyMaps;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHierarchyService {

    List<DimensionCategory> listDimensionCategories();

    DimensionCategory getDimensionCategory(int key);

    DimensionCategory createDimensionCategory(DimensionCategory dimensionCategory);

    DimensionCategory updateDimensionCategory(DimensionCategory dimensionCategory);

    /**
     * Both category deletes take userConfigOnly as a second argument, unlike deleteDimension and
     * deleteHierarchy.
     */
    void deleteDimensionCategory(int key, boolean userConfigOnly);

    DimensionCategory getDimensionCategoryByNameCaseInsensitive(String dimensionCategory);

    List<Dimension> listDimensions();

    List<Dimension> listDimensionsWithDetails();

    Dimension getDimension(int key);

    /**
     * Overload that adds isIncludeDetails; getDimensionByNameCaseInsensitive takes the same flag.
     */
    Dimension getDimension(int key, boolean isIncludeDetails);

    Dimension getDimensionByNameCaseInsensitive(String name, boolean isIncludeDetails);

    Dimension getDimensionWithLiKey(String liKey);

    /**
     * Takes a Collection rather than a List, so a Set of keys can be passed directly;
     * listHierarchies does the same.
     */
    List<Dimension> listDimensions(Collection<Integer> dimensionKeys);

    List<Dimension> listDimensionsByCategory(int categoryKey);

    Dimension createDimension(Dimension dimension);

    Dimension updateDimension(Dimension dimension);

    void deleteDimension(int key);

    void deleteDimensions(List<Integer> keys);

    /**
     * The stream form declares StressValidationException and IOException. The list form declares
     * none, adds the isLoad02 and sendBackErrors flags, and accepts a list of any DimensionMember
     * subtype.
     */
    Dimension importDimensionMembers(Dimension dimension, InputStream inputStream) throws StressValidationException, IOException;

    Dimension importDimensionMembers(Dimension dimension, List<? extends DimensionMember> members, boolean isLoad02, boolean sendBackErrors);

    /**
     * Returns a List of DimensionMember rather than the Dimension that the importDimensionMembers
     * overloads return.
     */
    List<DimensionMember> importDimensionMembersIntoMemory(Dimension dimension, InputStream inputStream) throws IOException;

    void updateDimensionMembersCPS(Dimension dimension, Collection<DimensionMember> members);

    /**
     * Both CSV exports return the whole file as a byte array and declare IOException.
     */
    byte[] exportDimensionMembersAsCsvBytes(Dimension dimension) throws IOException;

    List<HierarchyDetail> listHierarchyDetails();

    List<Hierarchy> listHierarchies();

    List<Hierarchy> listHierarchies(Dimension.DimensionType dimensionType);

    List<Hierarchy> listHierarchies(Collection<Integer> hierarchyKeys);

    List<Integer> listHierarchyKeys(int dimensionKey);

    Hierarchy getHierarchy(int key);

    HierarchyDetail getHierarchyDetail(int key);

    /**
     * This lookup also takes a category name. getHierarchyKey takes only the dimension and
     * hierarchy names and returns a primitive int, so it cannot answer null.
     */
    Hierarchy getHierarchy(String dimensionName, String hierarchyName, String categoryName);

    int getHierarchyKey(String dimensionName, String hierarchyName);

    Hierarchy createHierarchy(Hierarchy hierarchy);

    Hierarchy updateHierarchy(Hierarchy hierarchy);

    void deleteHierarchy(int key);

    void deleteHierarchies(List<Integer> keys);

    List<String> getTimePeriodTypes(int hierarchyKey);

    String getTimePeriodId(String periodTypeName);

    /**
     * The three no-argument getters each return a primitive int key.
     */
    int getMeasureHierarchyKey();

    int getScenarioHierarchyKey();

    int getShockHierarchyKey();

    /**
     * Exact and case-insensitive lookups by dimension key and liKey; the case-insensitive lookup
     * also has a List-returning form for when more than one hierarchy matches.
     */
    Hierarchy getHierarchyWithLiKey(int dimensionKey, String liKey);

    Hierarchy getHierarchyWithLiKeyCaseInsensitive(int dimensionKey, String liKey);

    List<Hierarchy> getHierarchiesWithLiKeyCaseInsensitive(int dimensionKey, String liKey);

    Hierarchy getFirstHierarchy(String hier);

    Hierarchy getEntityHierarchy(int dimensionKey);

    List<HierarchyDetail> getEntityHierarchyDetail(int dimensionKey);

    List<HierarchyCategory> listHierarchyCategories();

    HierarchyCategory getHierarchyCategory(int key);

    HierarchyCategory getHierarchyCategoryByNameCaseInsensitive(String hierarchyCategory);

    /**
     * Has the same signature and return type as the case-insensitive name lookup above, so the
     * method name alone selects between them.
     */
    HierarchyCategory getHierarchyCategoryByNameLikeCaseInsensitive(String hierarchyCategory);

    HierarchyCategory createHierarchyCategory(HierarchyCategory hierarchyCategory);

    HierarchyCategory updateHierarchyCategory(HierarchyCategory hierarchyCategory);

    void deleteHierarchyCategory(int key, boolean userConfigOnly);

    List<String> listPeriodIds();

    HierarchyMapping getHierarchyMapping(int key);

    List<HierarchyMapping> listHierarchyMappings();

    HierarchyMapping createHierarchyMapping(HierarchyMapping hierarchyMapping);

    List<HierarchyMapping> createHierarchyMappings(List<HierarchyMapping> hierarchyMappings);

    void deleteHierarchyMapping(int key);

    void deleteHierarchyMappings(List<Integer> keys);

    List<HierarchyLineItem> listHierarchyLineItems(int hierarchyKey);

    List<HierarchyLineItem> listLeafHierarchyLineItems(int hierarchyKey);

    /**
     * Varargs, so a call with no keys compiles; the same holds for the two listDimensionMembers
     * lookups.
     */
    List<HierarchyLineItem> listHierarchyLineItems(int hierarchyKey, String... liKeys);

    HierarchyLineItem getHierarchyLineItemForHierarchy(int hierarchyKey, String liKey);

    List<String> listHierarchyLineItemKeys(int hierarchyKey);

    List<String> listAllHierarchyLineItemKeys(String dimensionName);

    void createHierarchyLineItems(com.ralnoro.stress.config.bean.Hierarchy hierarchy, List<HierarchyLineItem> hierarchyLineItems);

    /**
     * This method and the two FileResultSet methods return the line items as a List; only the
     * stream form declares Exception.
     */
    List<HierarchyLineItem> handleHierarchyLineItemsAsInputStream(com.ralnoro.stress.config.bean.Hierarchy hierarchy, InputStream inputStream) throws Exception;

    void handleUpdateHierarchyLineItems(int hierarchyKey, List<HierarchyLineItem> items) throws Exception;

    List<HierarchyLineItem> handleRegularHierLineItems(com.ralnoro.stress.config.bean.Hierarchy hierarchy, FileLoader.FileResultSet hierarchyLineItemSet);

    List<HierarchyLineItem> readAndValidateLineItems(com.ralnoro.stress.config.bean.Hierarchy hierarchy, FileLoader.FileResultSet hierarchyLineItemSet);

	HierarchyLineItem getHierarchyLineItemForProject(Project project, String itemLiKey);

	/**
	 * Shares its parameters and return type with getHierarchyLineItemForProject, so the method
	 * name alone chooses between them.
	 */
	HierarchyLineItem getHierarchyLineItemForProjectNonTransactional(Project project, String itemLiKey);

	/**
	 * Takes a Set of line item keys, so duplicates collapse before the call.
	 */
	void deleteHierarchyLineItemsByLiKey(int hierarchyKey, Set<String> liKeysToDelete);

	List<DimensionMember> listDimensionMembersByLikeys(String... liKeys);

	List<DimensionMember> listDimensionMembersByPeriodIds(String... periodIds);

    /**
     * Takes the user-defined nodes, a map from String to node lists, and the Project, while
     * listAggregationFormulas takes only a node list.
     */
    List<HierarchyFormula> listHierarchyFormulas(List<SheetHeaderNode> userDefinedHierarchyNodes, Map<String, List<SheetHeaderNode>> filledNodesMap, Project project);

	List<HierarchyFormula> listAggregationFormulas(List<SheetHeaderNode> heirarchyNodes);

    /**
     * Returns a primitive int count.
     */
    int getHierarchyLineItemCountUnsecured(int hierarchyKey);

    byte[] exportLineItemsAsCsvBytes(HierarchyDetail hierarchyDetail) throws IOException;

    /**
     * Takes a mapping key, while getHierarchyMaps takes a hierarchy key.
     */
    HierarchyItemMap getHierarchyLineItemMappings(int mappingKey);

    HierarchyMaps getHierarchyMaps(int hierarchyKey);

}
