/*
 * Text generator whose doubles print with at most two decimals, ungrouped.
 */
package com.ralnoro.risk.output.generators;

import java.text.DecimalFormat;

public class CsvEmbedGenerator extends TextGenerator
{
	public CsvEmbedGenerator() {
		super();

		setDoubleformatter(new DecimalFormat("###.##"));
	}
}
