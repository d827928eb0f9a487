/*
 * Mutable name/value pair with public fields; the no-argument constructor leaves both null.
 */
package com.ralnoro.stress.engine;

import java.math.BigDecimal;

public class NamedBigDecimal {
	public BigDecimal value;
	public String name;
	
	public NamedBigDecimal () {
		super();
	}
	
	public NamedBigDecimal (String name, BigDecimal value) {
		super();
		this.value = value;
		this.name=name;
	}

	public String toString() {
		return "NamedBigDecimal " + name + "=" + value;
	}
}
