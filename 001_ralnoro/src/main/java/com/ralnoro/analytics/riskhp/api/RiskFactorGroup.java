/*
 * Holds a risk factor group: two lists of integer indexes and two lists of names, on top of the
 * common RiskFactorBase fields. The index lists are marked JPA-transient and JSON-ignored. The
 * writer and reader named in the annotations carry only the name lists, so indexes are lost on a
 * JSON round trip. toString prints the index lists, capped at ten entries each.
 */
package com.ralnoro.analytics.riskhp.api;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(using = RiskFactorGroupWriter.class)
@JsonDeserialize(using = RiskFactorGroupReader.class)
public class RiskFactorGroup extends RiskFactorBase {

	private static final long serialVersionUID = -3329596769412998626L;

	@Transient
	@JsonIgnore
	private List<Integer> riskFactorIndexes;
	private List<String> riskFactorNames;
	@Transient
	@JsonIgnore
	private List<Integer> riskFactorArrayIndexes;
	private List<String> riskFactorArrayNames;

	/**
	 * Each constructor leaves the name lists non-null and empty. RiskFactorGroupReader relies on
	 * this when it appends to them.
	 */
	public RiskFactorGroup() {

		super();
		this.riskFactorIndexes = new ArrayList<Integer>(0);
		this.riskFactorArrayIndexes = new ArrayList<Integer>(0);
		this.riskFactorNames = new ArrayList<String>(0);
		this.riskFactorArrayNames = new ArrayList<String>(0);
	}

	public RiskFactorGroup(ItemType itemType, String name, String label, 
			int index) {

		super(itemType, name, label, index);
		this.riskFactorIndexes = new ArrayList<Integer>();
		this.riskFactorArrayIndexes = new ArrayList<Integer>();
		this.riskFactorNames = new ArrayList<String>();
		this.riskFactorArrayNames = new ArrayList<String>();
	}

	/**
	 * The given index lists are stored by reference, not copied, so later changes made by the
	 * caller show up here. They may be null, which toString tolerates.
	 */
	public RiskFactorGroup(ItemType itemType, String name, String label, 
			int index, List<Integer> riskFactorIndexes, List<Integer> riskFactorArrayIndexes) {

		super(itemType, name, label, index);
		this.riskFactorIndexes = riskFactorIndexes;
		this.riskFactorArrayIndexes = riskFactorArrayIndexes;
		this.riskFactorNames = new ArrayList<String>(0);
		this.riskFactorArrayNames = new ArrayList<String>(0);
	}

	public List<Integer> getRiskFactorIndexes() {
		return riskFactorIndexes;
	}

	public void setRiskFactorIndexes(List<Integer> riskFactorIndexes) {
		this.riskFactorIndexes = riskFactorIndexes;
	}

	public List<String> getRiskFactorNames() {
		return riskFactorNames;
	}

	public void setRiskFactorNames(List<String> riskFactorNames) {
		this.riskFactorNames = riskFactorNames;
	}

	public List<Integer> getRiskFactorArrayIndexes() {
		return riskFactorArrayIndexes;
	}

	public void setRiskFactorArrayIndexes(List<Integer> riskFactorArrayIndexes) {
		this.riskFactorArrayIndexes = riskFactorArrayIndexes;
	}

	public List<String> getRiskFactorArrayNames() {
		return riskFactorArrayNames;
	}

	public void setRiskFactorArrayNames(List<String> riskFactorArrayNames) {
		this.riskFactorArrayNames = riskFactorArrayNames;
	}

	@Override
	public String toString () {

		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append(" riskFactorIndexes [");
		if (riskFactorIndexes != null) {

			int i = 0;
			int count = riskFactorIndexes.size();
			// Caps the output at ten entries. With 25 indexes it appends "TRUNCATED(10 of 25) "
			// followed by the first ten, separated by spaces.
			if (count > 10) {

				count = 10;
				sb.append("TRUNCATED(" + count + " of " + riskFactorIndexes.size() + ") ");
			}

			for (; i < count; i++) {

				if (i > 0) {

					sb.append(" ");
				}

				sb.append(riskFactorIndexes.get(i));
			}
		}
		sb.append("] riskFactorArrayIndexes [");
		// The array indexes get the same ten-entry cap, and a null list prints as empty brackets.
		if (riskFactorArrayIndexes != null) {

			int i = 0;
			int count = riskFactorArrayIndexes.size();
			if (count > 10) {

				count = 10;
				sb.append("TRUNCATED(" + count + " of " + riskFactorArrayIndexes.size() + ") ");
			}

			for (; i < count; i++) {

				if (i > 0) {

					sb.append(" ");
				}

				sb.append(riskFactorArrayIndexes.get(i));
			}
		}
		sb.append("]");

		return sb.toString();
	}
}
