package com.ralnoro.risk.modimp.services.directory.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * PortfolioRep class is a java bean that represents portfolio dataset. 
 * This object is used as a part of run parameters.
 */
@ApiModel(description = "Portfolio dataset that is used by the run")
public class PortfolioRep extends BaseDataRep {
    
    /**
     * Only version 1 is supported; the version field starts at this value.
     */
    public static final int API_VERSION = 1;
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.portfolio.data";
    public static final String MEDIA_TYPE_JSON = "application/vnd.sas.risk.modimp.portfolio.data+json";

    @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
    private Integer version = API_VERSION;

    /**
     * The documented allowed values are PRODUCT and INSTTYPE, but the setter does not check them.
     */
    @ApiModelProperty(value = "Product type", allowableValues = "PRODUCT, INSTTYPE")
    private String productType;

    @ApiModelProperty("Product type names")
    private String productTypeName;

    /**
     * The setter keeps the caller's list by reference, so changes the caller makes afterwards show
     * up here.
     */
    @ApiModelProperty("Product list")
    private List<String> products;

    @ApiModelProperty("Cross-classification variables")
    private List<String> crossClassVariables;

    /**
     * Get version of portfolio.
     * @return version of portfolio.
     */
    @Override
    public Integer getVersion() {
        return version;
    }

    /**
     * Set version of portfolio.
     * @param version Version of portfolio.
     */
    @Override
    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Get product type of portfolio.
     * @return product type of portfolio.
     */
    public String getProductType() {
        return productType;
    }

    /**
     * Set product type of portfolio.
     * @param type Product type of portfolio.
     */
    public void setProductType(String type) {
        this.productType = type;
    }

    /**
     * Get name of product type of portfolio.
     * @return name of product type of portfolio.
     */
    public String getProductTypeName() {
        return productTypeName;
    }

    /**
     * Set name of product type of portfolio.
     * @param typeName Name of product type of portfolio. 
     */
    public void setProductTypeName(String typeName) {
        this.productTypeName = typeName;
    }

    /**
     * Get list of products of portfolio.
     * @return list of products of portfolio.
     */
    public List<String> getProducts() {
        return products;
    }

    /**
     * Set list of products of portfolio.
     * @param products List of products of portfolio. 
     */
    public void setProducts(List<String> products) {
        this.products = products;
    }

    /**
     * Get list of cross-classification variables  of portfolio.
     * @return list of cross-classification variables of portfolio.
     */
    public List<String> getCrossClassVariables() {
        return crossClassVariables;
    }

    /**
     * Set list of cross-classification variables of portfolio.
     * @param crossvars List of cross-classification variables of portfolio.
     */
    public void setCrossClassVariables(List<String> crossvars) {
        this.crossClassVariables = crossvars;
    }
    
    /**
     * Returns string representation of the object.
     * @return  string representation of the object.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Only the name and product type are printed; the product lists and cross-classification
        // variables are left out, so the output stays short.
        sb.append("PortfolioRep [name=").append(getName()).append(", productType=").append(productType).append("]");
        return sb.toString();
    }

}
