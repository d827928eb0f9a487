package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.MemberPropertyDefinition;
import com.ralnoro.stress.config.bean.MemberPropertyValue;
import com.ralnoro.stress.rest.reps.slam.LevelValueCandidates;
import com.ralnoro.stress.rest.reps.slam.SlamDomain;
import com.ralnoro.stress.rest.reps.slam.Subledger;
import com.ralnoro.stress.rest.reps.slam.SubledgerSummary;

import java.io.InputStream;
import java.util.List;

public interface ISlamService {

    /**
     * Gets the available domains.
     *
     * @return List of domains
     */
    List<SlamDomain> getDomains() throws Exception;

    /**
     * Gets the specified domain.
     * 
     * @param domainId Domain id
     * @return Domain
     */
    SlamDomain getDomain(Integer domainId) throws Exception;

    /**
     * Creates a domain.
     *
     * @param newDomain Domain details
     * @return Domain
     */
    SlamDomain createDomain(SlamDomain newDomain) throws Exception;

    /**
     * Updates an existing domain.
     *
     * @param domain Domain details
     * @return Domain
     */
    SlamDomain updateDomain(SlamDomain domain) throws Exception;

    /**
     * Deletes a domain.
     *
     * @param domainId Domain
     */
    void deleteDomain(int domainId) throws Exception;

    /**
     * Creates a subledger.
     *
     * @param subledger Subledger details
     * @param forceCreate Whether to create the subledger without checking for existing subledgers
     * @return A subledger, or a subledger candidate
     */
    Subledger createSubledger(int domainId, Subledger subledger, boolean forceCreate) throws Exception;

    /**
     * Imports a subledger.
     *
     * @param fileName The name of the subledger template file
     * @param inputStream Contents of the subledger template file
     * @return Subledger
     */
    Subledger importSubledger(int domainId, String fileName, InputStream inputStream) throws Exception;

    /**
     * Copies an existing subledger.
     *
     * @param subledgerId  Id of the existing subledger
     * @return Copied subledger
     */
    Subledger copySubledger(int domainId, Integer subledgerId) throws Exception;

    /**
     * Gets summaries for the subledgers in the model
     * @param domainId domain id
     *
     * @return a list of subledger summaries
     */
    List<SubledgerSummary> getSubledgerSummaries(int domainId) throws Exception;

    /**
     * Gets an existing subledger.
     *
     * @param subledgerId Subledger id
     * @return Subledger
     */
    Subledger getSubledger(int domainId, int subledgerId) throws Exception;

    /**
     * Gets an existing subledger.
     *
     * @param subledgerName Subledger name
     * @param animalName    Animal name
     * @return Subledger
     */
    Subledger getSubledger(int domainId, String subledgerName, String animalName) throws Exception;

    /**
     * Updates a subledger.
     *
     * @param updatedSubledger Updated subledger details
     * @return Updated subledger
     */
    Subledger updateSubledger(Subledger updatedSubledger) throws Exception;

    /**
     * Deletes a subledger.
     *
     * @param subledgerId Subledger id
     */
    void deleteSubledger(int domainId, int subledgerId) throws Exception;

    /**
     * Creates a member property definition.
     *
     * @param propertyDefinition Member property definition
     * @return Member property definition
     */
    MemberPropertyDefinition createMemberPropertyDefinition(int domainId, MemberPropertyDefinition propertyDefinition) throws Exception;

    /**
     * Lists all member property definitions.
     * 
     * @return List of member property definitions
     */
    List<MemberPropertyDefinition> getMemberPropertyDefinitions(int domainId) throws Exception;

    /**
     * Gets the member property definition corresponding to the provided id.
     * 
     * @param propertyId Member property definition id
     * @return Member property definition
     */
    MemberPropertyDefinition getMemberPropertyDefinition(int domainId, int propertyId) throws Exception;

    /**
     * Updates the definition of a member property.
     * 
     * @param updatedMemberPropertyDefinition Member property definition
     * @return Updated member property definition
     */
    MemberPropertyDefinition updateMemberPropertyDefinition(MemberPropertyDefinition updatedMemberPropertyDefinition) throws Exception;

    /**
     * Deletes a member property definition.
     * 
     * @param propertyId Member property definition id
     */
    void deleteMemberPropertyDefinition(int domainId, int propertyId) throws Exception;

    /**
     * Deletes an arbitrary amount of member property definitions.
     * 
     * @param propertyDefinitionIds Arbitrary number of member property definition ids
     */
    void deleteMemberPropertyDefinitions(int domainId, List<Integer> propertyDefinitionIds) throws Exception;

    /**
     * Lists the values for member properties in a domain, regardless of which member of the domain they belong to.
     * 
     * @param domainId Domain id
     * @return List of values
     */
    List<MemberPropertyValue> getMemberPropertyValues(int domainId) throws Exception;

    /**
     * Lists the values for member properties of a certain member of a domain.
     * 
     * @param domainId Domain id
     * @param filterMember Member name to filter by
     * @return List of values
     */
    List<MemberPropertyValue> getMemberPropertyValues(int domainId, String filterMember) throws Exception;

    /**
     * Lists the values for a member property of a certain member of a domain.
     *
     * @param domainId Domain id
     * @param filterMember Member name to filter by
     * @param definitionId ID of the MemberPropertyDefinition of the value to get
     * @return The value of a property for a given member
     */
    MemberPropertyValue getMemberPropertyValue(int domainId, String filterMember, int definitionId) throws Exception;

    /**
     * Updates the value of a member property.
     *
     * @param hierarchy Hierarchy the property belongs to
     * @param propertyValue the value to set to the property
     */
    MemberPropertyValue updateMemberPropertyValue(String hierarchy, MemberPropertyValue propertyValue) throws Exception;

    /**
     * Deletes a value for a member property.
     * 
     * @param domainId Domain id
     * @param memberName default for the member property definition of the value
     * @param definitionId which member property has the value
     */
    void deleteMemberPropertyValue(int domainId, String memberName, int definitionId);

    /**
     * Imports member properties.
     *
     * @param fileName    the name of the import partial MPD file
     * @param inputStream contents of the partial MPD file
     * @return Created/updated member property values
     */
    List<MemberPropertyValue> importMemberProperties(int domainId, String fileName, InputStream inputStream) throws Exception;

    /**
     * Gets ALL possible values for all of the eligible columns within the SLAM files themselves.
     *
     * @param domainId which domain to get the values from
     * @return Possible values for eligible columns from SLAM files themselves
     */
    LevelValueCandidates getLevelValueCandidates(int domainId) throws Exception;
}
