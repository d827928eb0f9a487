/*
 * Text generator whose doubles print thousands-grouped with at most two decimals.
 */
package com.ralnoro.risk.output.generators;

import java.text.DecimalFormat;

public class PlusdelimEmbedGenerator extends TextGenerator
{
	public PlusdelimEmbedGenerator() {
		super();

		setDoubleformatter(new DecimalFormat("###,###.##"));
	}
}
