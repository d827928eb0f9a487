package com.ralnoro.solutions.odcs.representations;

import com.google.common.base.Objects;
import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents an MDX query to execute on the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSMDXQuery extends CPSBaseRepresentation
{
	/**
	 *  The version number of this representation's media type.
	 */
	public static final int MEDIA_TYPE_VERSION = 1;

	/**
	 * The base name of this representation's media type.
	 */
	public static final String MEDIA_TYPE_BASE_VALUE = "application/vnd.sas.planning.mdx.query";

	/**
	 * The JSON media type for this representation.
	 */
	public static final String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE_BASE_VALUE + "+json";

	/** The MDX query. */
	private String mdxQuery;

	/** The query options. */
	private CPSQueryOptions queryOptions;

	/**
	 * Instantiates a new MDX query.
	 *
	 * @param mdxQuery
	 *            The MDX query.
	 * @param queryOptions
	 *            the query options
	 * @param version
	 *            the representation media type version number
	 */
	@JsonCreator
	public CPSMDXQuery(@JsonProperty(value = "mdxQuery") String mdxQuery,
					   @JsonProperty(value = "queryOptions") CPSQueryOptions queryOptions,
					   @JsonProperty(value = "version") int version)
	{
		// Both fields are stored exactly as passed and neither is checked for null. JSON
		// properties not named in the constructor are ignored rather than rejected.
		this.mdxQuery = mdxQuery;
		this.queryOptions = queryOptions;
		// The version is kept as supplied and is not compared with MEDIA_TYPE_VERSION here.
		this.version = version;
	}
	
	/**
	 * Gets the MDX query.
	 * 
	 * @return The MDX query.
	 */
	public String getMdxQuery()
	{
		return mdxQuery;
	}
	
	/**
	 * Gets the query options.
	 * 
	 * @return the query options
	 */
	public CPSQueryOptions getQueryOptions()
	{
		return queryOptions;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		final int prime = 37;
		int result = 17;
		// Starting from 17, this gives 37 * 17 = 629 plus the base-class hash. A null field then
		// adds Objects.hashCode(null), which is 31.
		result = prime * result + super.hashCode();
		result = prime * result + Objects.hashCode(mdxQuery);
		result = prime * result + Objects.hashCode(queryOptions);

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (this == obj)
		{
			return true;
		}
		// An exact class match, rather than instanceof, means an instance of any other class never
		// compares equal.
		if (obj.getClass() != getClass())
		{
			return false;
		}
		// State held by the base class must match before the query text and options are compared.
		if (!super.equals(obj))
		{
			return false;
		}

		final CPSMDXQuery other = (CPSMDXQuery)obj;

		return Objects.equal(mdxQuery, other.mdxQuery) &&
			   Objects.equal(queryOptions, other.queryOptions) ;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(25);
		sb.append("MDXQuery [mdxQuery=").append(mdxQuery);
		sb.append(", queryOptions=").append(queryOptions);
		sb.append(super.toString());

        sb.append("]");

		return sb.toString();
	}
}
