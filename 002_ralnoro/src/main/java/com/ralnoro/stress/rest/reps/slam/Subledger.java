package com.ralnoro.stress.rest.reps.slam;

import com.ralnoro.stress.config.bean.Hierarchy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * POJO encapsulating the properties of a single SLAM subledger. This 
 * POJO has all of the properties, including the configuration settings,
 * of a subledger.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Subledger extends SubledgerSummary implements Serializable {
	public static final String SUBLEDGER_MEDIA_TYPE = "application/vnd.sas.stress.rest.subledger";
	private static final long serialVersionUID = 1L;
	

	private Hierarchy accountingHierarchy;
	private Hierarchy eventHierarchy;
	private Hierarchy entityHierarchy;
	
	/**
	 * All the collections are live and mutable; the getters return them without copying.
	 */
	private Collection<GeneralProperty> generalProperties = new ArrayList<GeneralProperty>();
	
	private Collection<EnrichmentProperty> enrichmentProperties  = new ArrayList<EnrichmentProperty>();
	
	private Collection<EventSource> eventSources    = new ArrayList<EventSource>();
	
	private Collection<EventMapping> eventMappings  = new ArrayList<EventMapping>();
	
	private Collection<PostingGroup> postingGroups  = new ArrayList<PostingGroup>();
	
	private Collection<PostingTriggerRule> postingTriggerRules  = new ArrayList<PostingTriggerRule>();
	
	private Collection<CommentRule> commentRules = new ArrayList<CommentRule>();
	
	public Subledger() {
		super();
	}

	/**
	 * Returns accounting hierarchy for the subledger. For instance,
	 * <code>FIN_ACCT_HIER</code>.
	 * 
	 * @return The accounting hierarchy. Possibly <code>null</code>.
	 */
	public Hierarchy getAccountingHierarchy() {
		return accountingHierarchy;
	}

	/**
	 * Sets the accounting hierarchy for the subledger. For instance,
	 * <code>FIN_ACCT_HIER</code>.
	 * 
	 * @param accountingHierarchy The accounting hierarchy.
	 */
	public void setAccountingHierarchy(Hierarchy accountingHierarchy) {
		this.accountingHierarchy = accountingHierarchy;
	}

	/**
	 * Returns event hierarchy for the subledger. For instance,
	 * <code>SAS_EVENT_HIER</code>.
	 * 
	 * @return The event hierarchy. Possibly <code>null</code>.
	 */
	public Hierarchy getEventHierarchy() {
		return eventHierarchy;
	}

	/**
	 * Sets the event hierarchy for the subledger. For instance,
	 * <code>SAS_EVENT_HIER</code>.
	 * 
	 * @param eventHierarchy The event hierarchy.
	 */
	public void setEventHierarchy(Hierarchy eventHierarchy) {
		this.eventHierarchy = eventHierarchy;
	}

	/**
	 * Returns entity hierarchy for the subledger. For instance,
	 * <code>SAS_ENTITY_HIER</code>.
	 * 
	 * @return The entity hierarchy. Possibly <code>null</code>.
	 */
	public Hierarchy getEntityHierarchy() {
		return entityHierarchy;
	}

	/**
	 * Sets the entity hierarchy for the subledger. For instance,
	 * <code>SAS_ENTITY_HIER</code>.
	 * 
	 * @param entityHierarchy The entity hierarchy.
	 */
	public void setEntityHierarchy(Hierarchy entityHierarchy) {
		this.entityHierarchy = entityHierarchy;
	}

	
	/**
	 * Adds a {@link GeneralProperty}.
	 * @param generalProperty The GeneralProperty to add.
	 */
	public void add(GeneralProperty generalProperty) {
		generalProperties.add(generalProperty);
	}
	
	/**
	 * Adds a {@link EnrichmentProperty}.
	 * @param enrichmentProperty The EnrichmentProperty to add.
	 */
	public void add(EnrichmentProperty enrichmentProperty) {
		enrichmentProperties.add(enrichmentProperty);
	}
	
	/**
	 * Adds a {@link EventSource}.
	 * @param eventSourceMapping The EventSource to add.
	 */
	public void add(EventSource eventSourceMapping) {
		eventSources.add(eventSourceMapping);
	}
	
	/**
	 * Adds a {@link EventMapping}.
	 * @param subledgerEventMapping The EventMapping to add.
	 */
	public void add(EventMapping subledgerEventMapping) {
		eventMappings.add(subledgerEventMapping);
	}
	
	/**
	 * Adds a {@link PostingGroup}.
	 * @param postingGroup The PostingGroup to add.
	 */
	public void add(PostingGroup postingGroup) {
		postingGroups.add(postingGroup);
	}
	
	/**
	 * Adds a {@link PostingTriggerRule}.
	 * @param postingTriggerRule The PostingTriggerRule to add.
	 */
	public void add(PostingTriggerRule postingTriggerRule) {
		postingTriggerRules.add(postingTriggerRule);
	}
	
	/**
	 * Adds a {@link CommentRule}.
	 * @param commentRule The CommentRule to add.
	 */
	public void add(CommentRule commentRule) {
		commentRules.add(commentRule);
	}

	public Collection<GeneralProperty> getGeneralProperties() {
		return generalProperties;
	}
	
    /**
     * Retrieves a general property, matching the name case-insensitively.
     * 
     * @param propertyName The name of the property.
     * @return The value of the property. Possibly <code>null</code>.
     */
	public String getGeneralProperty(String propertyName) {
		// A null name is rejected up front rather than matched against properties whose name is
		// null.
		if (propertyName == null) {
			throw new IllegalArgumentException("propertyName cannot be null");
		}
		for (GeneralProperty generalProperty : getGeneralProperties()) {
			// Lookup ignores case, unlike equals and compareTo, which are case-sensitive. With
			// duplicate names differing only in case, the first in iteration order wins.
			if (propertyName.equalsIgnoreCase(generalProperty.getPropertyName())) {
				return generalProperty.getPropertyValue();
			}
		}
		// null means either the property is absent or it is present with a null value. Callers
		// cannot tell these apart.
		return null;
	}

	public Collection<EnrichmentProperty> getEnrichmentProperties() {
		return enrichmentProperties;
	}

	public Collection<EventSource> getEventSources() {
		return eventSources;
	}

	public Collection<EventMapping> getEventMappings() {
		return eventMappings;
	}

	public Collection<PostingGroup> getPostingGroups() {
		return postingGroups;
	}

	public Collection<PostingTriggerRule> getPostingTriggerRules() {
		return postingTriggerRules;
	}

	public Collection<CommentRule> getCommentRules() {
		return commentRules;
	}

	/**
	 * Tells Jackson which concrete type to build for the abstract Collection parameter.
	 */
	@JsonDeserialize(as=ArrayList.class)
    public void setGeneralProperties(Collection<GeneralProperty> generalProperties) {
		this.generalProperties = generalProperties;
	}
	
	/**
	 * The setter name differs from the getter, so the JSON property for writing is
	 * enrichmentVariables while reading uses enrichmentProperties.
	 */
	@JsonDeserialize(as=ArrayList.class)
    public void setEnrichmentVariables(Collection<EnrichmentProperty> enrichmentVariables) {
		this.enrichmentProperties = enrichmentVariables;
	}
	
	@JsonDeserialize(as=ArrayList.class)
    public void setEventSources(Collection<EventSource> eventSources) {
		this.eventSources = eventSources;
	}
	
	@JsonDeserialize(as=ArrayList.class)
    public void setEventMappings(Collection<EventMapping> eventMappings) {
		this.eventMappings = eventMappings;
	}
	
	@JsonDeserialize(as=ArrayList.class)
    public void setPostingGroups(Collection<PostingGroup> postingGroups) {
		this.postingGroups = postingGroups;
	}
	
	@JsonDeserialize(as=ArrayList.class)
    public void setPostingTriggerRules(Collection<PostingTriggerRule> postingTriggerRules) {
		this.postingTriggerRules = postingTriggerRules;
	}
	
	@JsonDeserialize(as=ArrayList.class)
    public void setCommentRules(Collection<CommentRule> commentRules) {
		this.commentRules = commentRules;
	}
}
