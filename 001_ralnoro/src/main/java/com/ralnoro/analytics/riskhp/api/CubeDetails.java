/*
 * Describes one cube or one of its data sources as a REST payload: the constructors fill the
 * fields from a ResourceInfo or another instance, and the makeLinks methods build the hyperlinks a
 * client follows from it. Two identifiers are kept: id, used in every link URL, and newId, the
 * Base36 cube id built from name, application, workGroup and relPath. A parent cube holds its data
 * sources as nested CubeDetails, and makeLinks(Map) writes links into each of them, so it has to
 * run after dataSources is set and before serialization for those links to appear. JSON goes
 * through CubeDetailsReader and CubeDetailsWriter, not plain field binding.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.common.rest.links.LinkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

@JsonSerialize(using = CubeDetailsWriter.class)
@JsonDeserialize(using = CubeDetailsReader.class)

public class CubeDetails {
    /**
     * Separator that the two-argument ResourceInfo constructor looks for in an incoming id; it is
     * the same character Base36 puts between cube id parts.
     */
    public static final String ID_DELIMETER = "+";
    private String id;
    /**
     * Set only by the ResourceInfo constructors and setNewId; the copy constructor and
     * CubeDetailsReader leave it null.
     */
    private String newId;
    private String name;
    private String label;
    private String type;
    private String workGroup;
    private String application;
    private String relPath;
    private String lastModifiedTimeStamp;
    /**
     * Null unless set; when non-empty, makeLinks(Map) treats this object as a parent, and
     * CubeDetailsWriter writes each entry in a short form.
     */
    private List<CubeDetails> dataSources;

    /**
     * Builds the self, open, close and up links from the cube's current id, so the id must be set
     * first; the list is returned, not stored on the cube.
     */
    public static List<Link> makeCubeLinks(CubeDetails cube) {
        List<Link> links = new ArrayList<Link>();
        links.add(LinkUtils.makeLink("GET", "self", "/cubes/" + cube.getId(), "application/vnd.sas.risk.cube.summary+json;charset=utf-8"));
        links.add(LinkUtils.makeLink("POST", "open", "/cubes/" + cube.getId(), "application/vnd.sas.risk.cube.parms+json;charset=utf-8"));
        links.add(LinkUtils.makeLink("DELETE", "close", "/cubes/" + cube.getId()));
        links.add(LinkUtils.makeLink("GET", "up", "/cubes", "application/vnd.sas.collection+json", "application/vnd.sas.risk.cube.summary+json;charset=utf-8"));
        return links;
    }

    public CubeDetails() {

    }

    public CubeDetails(String name) {
        this.name = name;
    }

    public CubeDetails(ResourceInfo info) {
        this(info, "");
    }

    /**
     * A label that is null or empty falls back to the extension-less name. An id holding the
     * delimiter that splits into exactly two parts is taken as the root and replaced by the name:
     * "abc+def" becomes the name, while "a+b+c" (three parts) and "abc+" (split drops the trailing
     * empty part, leaving one) are kept as passed. A null or empty id also becomes the name.
     */
    public CubeDetails(ResourceInfo info, String id) {
        this.name = info.getNameNoExtension();
        this.label = info.getLabel();
        if (label == null || label.length() == 0) {
            this.label = info.getNameNoExtension();
        }
        this.type = info.getType().name().toLowerCase();
        this.application = info.getApplication();
        this.workGroup = info.getWorkGroup();
        this.relPath = info.getRelPath();

        // ISO-8601 with milliseconds and offset, printed in the default time zone of the new
        // DateTime.
        final DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();
        this.lastModifiedTimeStamp = dateTimeFormat.print(new DateTime(info.getLastModified()));

        if (id != null && id.length() > 0) {
            this.id = id;
            // Test to see if the id passed in is the root node since we are using the NoExtension name from the ResourceInfo.
            if (id.contains(CubeDetails.ID_DELIMETER)) {
                String[] elements = id.split(Pattern.quote(CubeDetails.ID_DELIMETER));
                // The root node has two elements separated by the delimiter
                if (elements.length == 2) {
                   // this is the root id
                   this.id = info.getNameNoExtension();
                }
            }
        } else {
            this.id = this.name;
        }

        // Encode the id from name, application, workGroup and relPath
        this.newId = Base36.encodeCubeId(this.name, this.application, this.workGroup, this.relPath);
    }

    /**
     * Copies the identifying and descriptive fields only; newId, dataSources and links keep their
     * defaults of null, null and an empty list.
     */
    public CubeDetails(CubeDetails cubeDetails) {
        this.id = cubeDetails.getId();
        this.name = cubeDetails.getName();
        this.label = cubeDetails.getLabel();
        this.type = cubeDetails.getType();
        this.application = cubeDetails.getApplication();
        this.workGroup = cubeDetails.getWorkGroup();
        this.relPath = cubeDetails.getRelPath();
        this.lastModifiedTimeStamp = cubeDetails.getLastModifiedTimeStamp();
        this.id = cubeDetails.getId();
    }

    // Properties

    /** id */
    public String getId() {
        return this.id;
    }
    public void setId(String id) {
        this.id = id;
    }

    /** newId */
    public String getNewId() {
        return newId;
    }
    public void setNewId(String newId) {
        this.newId = newId;
    }

    /** name */
    public String getName() {
        return this.name;
    }
    public void setName(String name) {
        this.name = name;
    }

    /** label */
    public String getLabel() {
        return this.label;
    }
    public void setLabel(String label) {
        this.label = label;
    }

    /** type */
    public String getType() {
        return this.type;
    }
    public void setType(String type) {
        this.type = type;
    }

    /** workGroup */
    public String getWorkGroup() {
        return this.workGroup;
    }
    public void setWorkGroup(String workGroup) {
        this.workGroup = workGroup;
    }

    /** application */
    public String getApplication() {
        return this.application;
    }
    public void setApplication(String application) {
        this.application = application;
    }

    /** relPath */
    public String getRelPath() {
        return relPath;
    }
    public void setRelPath(String relPath) {
        this.relPath = relPath;
    }

    /** lastModifiedTimeStamp */
    public String getLastModifiedTimeStamp() {
        return lastModifiedTimeStamp;
    }
    public void setLastModifiedTimeStamp(String lastModifiedTimeStamp) {
        this.lastModifiedTimeStamp = lastModifiedTimeStamp;
    }

    /** dataSources */
    public List<CubeDetails> getDataSources() {
        return dataSources;
    }
    public void setDataSources(List<CubeDetails> dataSources) {
        this.dataSources = dataSources;
    }

    /** Add a property with a @JsonProperty annotation for any type that gets marshalled using regular data binding.  The type in our case is links */
    private List<Link> links = new ArrayList<Link>();
    /**
     * Returns the live list, so changes made through it change this object's links; the list
     * starts empty and the field is never reassigned.
     */
    @JsonProperty("links")
    public List<Link> getLinks() {
        return links;
    }
    /**
     * Replaces the contents in place, so lists obtained earlier from getLinks see the new links;
     * the argument must be non-null, since addAll rejects null.
     */
    public void setLinks(List<Link> links) {
        this.links.clear();
        this.links.addAll(links);
    }

    /**
     * Generate Hyperlinks associated with this object
     *
     * @return Links Object
     */
    public Links makeLinks() {
        // Set the base URL
        final String baseUrl = "/cubes";
        final String selfUrl = baseUrl + "/" + this.id;

        String encodedQueryStr = "";
        // The three path parts go into the query string, not the path; any of them may be null
        // here, and their encoding is left to CubeParms.
        Map<String, Object> parms = new HashMap<String, Object>();
        parms.put("application", application);
        parms.put("workGroup", workGroup);
        parms.put("relPath", relPath);
        encodedQueryStr = CubeParms.getEncodedQueryString(parms);

        List<Link> links = new ArrayList<Link>();
        links.add(LinkUtils.makeLink("GET", "up", baseUrl, "application/vnd.sas.collection+json;charset=utf-8", "application/vnd.sas.risk.folder+json;charset=utf-8"));
        links.add(LinkUtils.makeLink("GET", "self", selfUrl + encodedQueryStr, "application/vnd.sas.risk.cube.summary+json;charset=utf-8"));

        return new Links(links);
    }

    /**
     * Generate Hyperlinks associated with this object
     *
     * @param parms Query parms as a Map
     * @return Links Object
     */
    public Links makeLinks(Map<String, Object> parms) {
        // Set the base URL
        final String baseUrl = "/cubes";
        final String selfUrl = baseUrl + "/" + this.id;

        // Unlike makeLinks(), the caller's map becomes the query string through getQueryString,
        // and that string is reused for every data source link below.
        String queryStr = CubeParms.getQueryString(parms);

        List<Link> links = new ArrayList<Link>();
        // A parent with data sources gets up, self and one typed open link per source; a data
        // source on its own (no sources, non-empty type) gets self plus its typed open link;
        // anything else gets an empty Links.
        if ((this.dataSources != null) && (this.dataSources.size() > 0)) {
            links.add(LinkUtils.makeLink("GET", "up", baseUrl, "application/json;charset=utf-8", "application/vnd.sas.risk.folder+json;charset=utf-8"));
            links.add(LinkUtils.makeLink("GET", "self", selfUrl + queryStr, "application/vnd.sas.risk.cube.summary+json;charset=utf-8"));

            // Get all the links for the various data source types
            for (CubeDetails dataSource : this.dataSources) {
                // Each data source's own links are replaced with its up, self and open links, and
                // only the returned typed link is added to the parent's list.
                links.add(makeDataSourceLinks(dataSource, baseUrl, this.id, queryStr));
            }
        } else if (StringUtils.isNotEmpty(getType())) {
            // The item on which we are requesting cubeDetails is a data source such as a PORTFOLIO, PRICE or STRESS
            links.add(LinkUtils.makeLink("GET", "self", selfUrl + queryStr, "application/vnd.sas.risk.cube.summary+json;charset=utf-8"));
            // Passing this object also makes makeDataSourceLinks overwrite this object's own links
            // list.
            links.add(makeDataSourceLinks(this, baseUrl, this.id, queryStr));
        }

        return new Links(links);
    }

    /**
     * Appends type=<type> to the query string, joining with & when a base exists and starting with
     * ? otherwise: base "?x=1" and type "price" give "?x=1&type=price", an empty base gives
     * "?type=price". Stores up, self and open links on the data source, with up pointing at the
     * parent id, and returns one extra POST link named after the type.
     */
    private Link makeDataSourceLinks(CubeDetails dataSource, String baseUrl, String baseId, String queryStrBase) {
        String typeStr = dataSource.getType();
        StringBuilder queryStr = new StringBuilder();
        if (StringUtils.isNotEmpty(queryStrBase)) {
            queryStr.append(queryStrBase).append("&");
        } else {
            queryStr.append("?");
        }
         queryStr.append("type").append("=").append(typeStr);

        List<Link> links = new ArrayList<Link>();
        String dataSourceUrl = baseUrl + "/" + dataSource.getId();

        links.add(LinkUtils.makeLink("GET", "up", baseUrl + "/" + baseId + queryStr, "application/vnd.sas.risk.cube.summary+json;charset=utf-8"));
        links.add(LinkUtils.makeLink("GET", "self", dataSourceUrl + queryStr, "application/vnd.sas.risk.cube.summary+json;charset=utf-8"));
        links.add(LinkUtils.makeLink("POST", "open", dataSourceUrl + queryStr, "application/json;charset=utf-8", null, "application/vnd.sas.risk.cube+json;charset=utf-8"));

        // Set the links for the dataSource
        dataSource.setLinks(links);

        // Only PRICE, STRESS and PORTFOLIO map to a named link; for any other type the empty Link
        // created below is returned.
        ResourceType type = ResourceType.fromString(typeStr);
        Link link = new Link();
        switch(type) {
            case PRICE:
                link = LinkUtils.makeLink("POST", "openPrice", dataSourceUrl + queryStr, "application/json;charset=utf-8", null, "application/vnd.sas.risk.cube+json;charset=utf-8");
                break;
            case STRESS:
                link = LinkUtils.makeLink("POST", "openStress", dataSourceUrl + queryStr, "application/json;charset=utf-8", null, "application/vnd.sas.risk.cube+json;charset=utf-8");
                break;
            case PORTFOLIO:
                link = LinkUtils.makeLink("POST", "openPortfolio", dataSourceUrl + queryStr, "application/json;charset=utf-8", null, "application/vnd.sas.risk.cube+json;charset=utf-8");
                break;
            default:
                break;
        }

        return link;
    }

}
