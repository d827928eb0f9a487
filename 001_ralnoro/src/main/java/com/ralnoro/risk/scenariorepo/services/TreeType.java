/*
 * Maps variable types to one of two trees, and URL tokens back to a tree. forType sends single,
 * array, group and driver variables to the risk factor tree and instrument variables to the
 * instrument tree. forToken needs an exact token match and otherwise throws
 * IllegalArgumentException.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.scenariorepo.api.VariableType;

enum TreeType {
	RISK_FACTOR_TREE("riskFactorTree"),
	INSTRUMENT_VARIABLE_TREE("instrumentVariableTree");
	
	public static TreeType forType(VariableType type) {
		switch(type) {
			case SINGLE:
			case ARRAY:
			case GROUP:
			case DRIVER:
				return RISK_FACTOR_TREE;
			case INSTRUMENT:
				return INSTRUMENT_VARIABLE_TREE;
		}
		return null;
	}

	public static TreeType forToken(String token) {
		for(TreeType t : TreeType.values()) {
			if(t.getUrlToken().equals(token))
				return t;
		}
		throw new IllegalArgumentException();
	}

	private TreeType(String urlToken) {
		this.urlToken = urlToken;
	}
	
	public String getUrlToken() { 
		return this.urlToken;
	}

	private String urlToken;
}
