/*
 * Maps constant names to the XML strings used when reading XBRL documents: namespace URIs,
 * attribute and element local names, prefixes and a few literal values. get returns the stored
 * string unchanged, and callers such as the query helper combine these strings into QName objects
 * for attribute lookups.
 */
package com.ralnoro.risk.common.regrpt.xbrlval;

public enum XmlResources
{
	XLINK("http://www.w3.org/1999/xlink"),
	NAME("name"),
	LABEL("label"),
	TYPE_DOM("typedDomainRef"),
	/**
	 * This and XBRLDT_URI hold the same URI, so either constant names the same namespace.
	 */
	XBRLDTNS("http://xbrl.org/2005/xbrldt"),
	ID("id"),
	TYPE("type"),
	TO("to"),
	HREF("href"),
	CONTEXTREF("contextRef"),
	DECIMALS("decimals"),
	UNITREF("unitRef"),
	FALLBACK("fallbackValue"),
	BINDAS("bindAsSequence"),
	AS("as"),
	SELECT("select"),
	ASPECT_MODEL("aspectModel"),
	IMPLICIT_FILTERING("implicitFiltering"),
	TEST("test"),
	COMPLEMENT("complement"),
	COVER("cover"),
	TRUE("true"),
	XBRL_URI("http://www.xbrl.org/2003/instance"),
	XBRL("xbrl"),
	XBRLI("xbrli"),
	CONTEXT("context"),
	SCENARIO("scenario"),
	EXP("explicitMember"),
	EXP_DIM("explicitDimension"),
	DIM_ASP("dimensionAspect"),
	CONCEPT("concept"),
	TYP("typedMember"),
	DIMENSION("dimension"),
	FROM("from"),
	ARCROLE("arcrole"),
	TGT("targetRole"),
	XBRLDT_URI("http://xbrl.org/2005/xbrldt"),
	ABSTRACT("abstract"),
	MEMBER("member"),
	QNAME("qname"),
	UNIT("unit"),
	MEASURE("measure"),
	SCHEMA_REF("schemaRef"),
	XLINK_NS("xlink"),
	LINK_NS("link"),
	SCHEMA_SIMPLE("simple"),
	XBRLDT("xbrldt"),
	XBRLDI("xbrldi"),
	PERIOD("period"),
	INSTANT("instant"),
	FINDICATORS("fIndicators"),
	FIND("find"),
	FINDICATOR("filingIndicator"),
	ENTITY("entity"),
	IDENTIFIER("identifier"),
	SCHEME("scheme"),
	AXIS("axis"),
	LOC("loc"),
	DEF("definitionArc"),
	SCHEMALOC("schemaLocation"),
	ROLE("role"),
	/**
	 * Holds a prefixed name rather than a bare local name like most other entries.
	 */
	FINDFILED("find:filed");

	private String propertyValue;

	private XmlResources(String value) {

		this.propertyValue = value;
	}

	public String get() {
		return this.propertyValue;
	}

}
