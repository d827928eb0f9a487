/*
 * Serializable holder of a template's name, description and numeric id.
 */
package com.ralnoro.stress.rest.services;

import java.io.Serializable;

public class TemplateSummary implements Serializable {

    private String name;
    private String description;
    private int id;

}
