/*
 * Carries a portfolio's product type, its display name, its product list and its cross-class
 * variable names on top of the base data representation. It uses plain getters and setters with no
 * validation, and toString shows only the name and product type.
 */
package com.ralnoro.risk.modimp.services.directory.reps;

import java.util.List;

/**
 * A representation of a Portfolio that contains Portfolio Data and it's Definition
 */
public class PortfolioRep extends BaseDataRep {

    /**
     * The Portfolio media type for this resource, used by when mapping to JSON.
     */
    public static final String MEDIA_TYPE = "application/vnd.sas.modimp.rest.portfolio";

    private String              productType;
    private String              productTypeName;
    private List<String>        products;
    private List<String>        crossClassVars;

    public String getProductType() {
        return productType;
    }

    public void setProductType(String type) {
        this.productType = type;
    }

    public String getProductTypeName() {
        return productTypeName;
    }

    public void setProductTypeName(String typeName) {
        this.productTypeName = typeName;
    }

    public List<String> getProducts() {
        return products;
    }

    /**
     * Stores the given list reference itself without copying it, so later changes to that list by
     * the caller show through getProducts.
     */
    public void setProducts(List<String> products) {
        this.products = products;
    }

    public List<String> getCrossClassVars() {
        return crossClassVars;
    }

    /**
     * Like setProducts, this keeps the caller's list reference as is.
     */
    public void setCrossClassVars(List<String> crossvars) {
        this.crossClassVars = crossvars;
    }

    @Override
    public String toString() {
        // Leaves out productTypeName, products and crossClassVars, so two portfolios with the same
        // name and type print identically.
        return "PortfolioRep [name=" + getName() + ", productType=" + productType + "]";
    }

}
