/*
 * Describes the risk cube(s) produced by a run: name, instrument and node counts, first-node size
 * and total size, plus links and a media-type version. The total size is either set directly or,
 * on first read, derived from node count times first-node size and then kept. Equality and hashing
 * use only name, instrumentsCount, nodesCount and firstNodeSize.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.modimp.common.Namable;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigInteger;
import java.util.List;

@ApiModel(description = "Detailed information for risk cube(s) generated during run execution")
public class CubeDetailsRep implements Namable {

	public static final int API_VERSION = 1;

	public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.run.cubeDetails";

	/**
	 * Adds "+json" to the vendor media type to name the JSON form of this representation.
	 */
	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";
	
	/**
	 * Starts at API_VERSION (1), so new instances report version 1 until setVersion changes it.
	 */
	@ApiModelProperty(value = "Media type version. Supported values in the set {" + API_VERSION + "}.", readOnly = true)
	private Integer version = API_VERSION;
	
	@ApiModelProperty(value = "Cube name", required = true)
	private String name;
	
	/**
	 * These four size fields have package access, so classes in this package can read or write
	 * them without the getters, bypassing the derivation in getCubeSize.
	 */
	@ApiModelProperty(value = "Number of instruments", readOnly = true)
    Integer instrumentsCount;

	@ApiModelProperty(value = "Number of nodes", required = true)
	Integer nodesCount;

	@ApiModelProperty(value = "Cube size of first node", required = true)
	BigInteger firstNodeSize;

	@ApiModelProperty(value = "Approximate total size of cube", required = true)
	BigInteger cubeSize;

	@ApiModelProperty(value = "Links", readOnly = true)
	private List<Link> links;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getInstrumentsCount() {
		return instrumentsCount;
	}
	
	public void setInstrumentsCount(Integer instrumentsCount) {
		this.instrumentsCount = instrumentsCount;
	}


	public Integer getNodesCount() {
		return nodesCount;
	}

	public void setNodesCount(Integer numberNodes) {
		this.nodesCount = numberNodes;
	}

	public BigInteger getFirstNodeSize() {
		return firstNodeSize;
	}

	public void setFirstNodeSize(BigInteger firstNodeSize) {
		this.firstNodeSize = firstNodeSize;
	}

	public BigInteger getCubeSize() {
		// The size is derived only when none was set and both inputs exist; for example, 4 nodes
		// of 2500 give 10000. The product is computed in long arithmetic before wrapping, and the
		// result is stored, so later changes to nodesCount or firstNodeSize have no effect unless
		// setCubeSize(null) clears it first.
		if ((cubeSize == null) && (nodesCount != null) && (firstNodeSize != null)) {
			cubeSize = BigInteger.valueOf(nodesCount.intValue() * firstNodeSize.longValue());
		}
		return cubeSize;
	}

	public void setCubeSize(BigInteger totalCubeSize) {
		this.cubeSize = totalCubeSize;
	}
	
	public void setLinks(List<Link> links) {
		this.links = links;
	}

	public List<Link> getLinks() {
		return links;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}
	
	/**
	 * Uses the fields that equals compares; cubeSize, which getCubeSize can fill in later, is left
	 * out of both.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((firstNodeSize == null) ? 0 : firstNodeSize.hashCode());
		result = (prime * result) + ((name == null) ? 0 : name.hashCode());
		result = (prime * result) + ((nodesCount == null) ? 0 : nodesCount.hashCode());
		result = (prime * result) + ((instrumentsCount == null) ? 0 : instrumentsCount.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires an exact class match, so a subclass instance never equals a CubeDetailsRep.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final CubeDetailsRep other = (CubeDetailsRep) obj;
		if (firstNodeSize == null) {
			if (other.firstNodeSize != null) {
				return false;
			}
		} else if (!firstNodeSize.equals(other.firstNodeSize)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (nodesCount == null) {
			if (other.nodesCount != null) {
				return false;
			}
		} else if (!nodesCount.equals(other.nodesCount)) {
			return false;
		}
		if (instrumentsCount == null) {
			if (other.instrumentsCount != null) {
				return false;
			}
		} else if (!instrumentsCount.equals(other.instrumentsCount)) {
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		// Prints the cubeSize field directly, so it shows null until getCubeSize or setCubeSize
		// has filled it.
		return "CubeDetailsRep [name=" + name + ", instrumentsCount=" + instrumentsCount + ", nodesCount=" + nodesCount + ", firstNodeSize="
				+ firstNodeSize + ", subtotalCubeSize=" + cubeSize + "]";
	}

}
