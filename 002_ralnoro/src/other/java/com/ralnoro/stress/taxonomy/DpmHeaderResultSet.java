/*
 * Presents the headers of a DpmHeaderMapper as a file-style result set, with one row of column
 * names followed by one row per header. Columns are six fixed fields plus one level column per
 * mapper level. Each data row gets a line-item key, an aggregation code chosen by dimension and
 * abstractness, and the labels along the header's parent chain, optionally replaced through
 * labelMap.
 */
package com.ralnoro.stress.taxonomy;

import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.jdbc.FileResultSet;

import java.util.Map;

public class DpmHeaderResultSet extends FileResultSet
{

	private static final int				LI_KEY_IDX				= 0;

	private static final int				AGGREGATION_IDX		= 2;

	private static final String[]		defaultHeaders		= { "li_key", "contra", "aggregation", "format", "formula", "formula_cd" };

	private DpmHeaderMapper							mapper;

	private Map<String, String>			labelMap;

	public DpmHeaderResultSet( DpmHeaderMapper mapper, Map<String, String> labelMap ) throws Exception
	{
		this.mapper = mapper;
		this.labelMap = labelMap;
		// With three mapper levels this gives 6 + 3 = 9 column names, which must be filled before
		// initHeaders runs.
		this.headers = new String[ defaultHeaders.length + mapper.getNumLevels() ];
		int idx = 0;
		for ( String header : defaultHeaders )
		{
			headers[ idx++ ] = header;
		}
		for ( int i = 1; i <= mapper.getNumLevels(); i++ )
		{
			headers[ idx++ ] = "level_" + i;
		}
		initHeaders();
	}

	protected String[] getCurrentLineValues()
	{

		// The first line is the column-name row, so each later call consumes exactly one
		// mapper.next().
		if ( currentLine == 1 )
			return headers;

		// get the next header

		DpmHeader header = mapper.next();

		// fill in all of the fields
		int listSize = 0;
		DpmHeader h = header;
		while ( h.getParent() != null )
		{
			listSize++;
			h = h.getParent();
		}

		// The length follows the header's depth, so shallow headers yield rows shorter than
		// headers; contra, format and formula columns stay null.
		String[] row = new String[ defaultHeaders.length + listSize ];

		row[ LI_KEY_IDX ] = DpmUtil.getLiKey( mapper.getTemplateCode(), mapper.getDim(), header.getCode(), !( mapper.getDim() == DpmUtil.Dim.Z ) );

		// the X and Y aggregations may be adjusted based on whether or not the row is abstract
		// the Z aggregation is always None
		if ( mapper.getDim() == DpmUtil.Dim.X )
		{
			row[ AGGREGATION_IDX ] = Integer.toString(
					header.isAbstractHeader() ? HierarchyLineItem.AggregationType.None.getCode() : HierarchyLineItem.AggregationType.LeafNode.getCode() );
		}
		else if ( mapper.getDim() == DpmUtil.Dim.Y )
		{
			row[ AGGREGATION_IDX ] = Integer.toString(
					header.isAbstractHeader() ? HierarchyLineItem.AggregationType.LeafNodeReadOnly.getCode() : HierarchyLineItem.AggregationType.LeafNode.getCode() );
		}
		else
		{
			row[ AGGREGATION_IDX ] = Integer.toString( HierarchyLineItem.AggregationType.None.getCode() );
		}

		// Labels fill from the end backward: at depth 2 the row has 8 slots, the header's label
		// goes to index 7 and its parent's to 6, and the root adds none.
		int idx = row.length - 1;
		h = header;
		while ( h.getParent() != null )
		{
			String label = h.getLabel();
			if ( labelMap != null && label != null )
			{
				// Lookups use the trimmed, lower-cased label; labels with no entry are kept
				// unchanged.
				String labelKey = label.trim().toLowerCase();
				if ( labelMap.containsKey( labelKey ) )
				{
					label = labelMap.get( labelKey );
				}
			}
			row[ idx-- ] = label;
			h = h.getParent();
		}
		return row;
	}

	protected int size()
	{
		// The extra row is the column-name row.
		return mapper.getCount() + 1;
	}
}
