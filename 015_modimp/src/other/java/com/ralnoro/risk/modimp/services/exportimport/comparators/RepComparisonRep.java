package com.ralnoro.risk.modimp.services.exportimport.comparators;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

@ApiModel(description = "Modeling system comparison item")
public class RepComparisonRep {

    public static final int API_VERSION = 1;
    public static final String MEDIA_TYPE =
            "application/vnd.sas.modimp.modeling.system.comparison";
    /**
     * Media type for Json.
     */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

    /**
     * Serialized as the media type version; it starts at API_VERSION.
     */
    @ApiModelProperty(
            value = "Media type version. Supported values in the set {1}.",
            readOnly = true)
    private Integer version = API_VERSION;

    @ApiModelProperty(value = "Comparison comment")
    private String comment;

    @ApiModelProperty(value = "Conflicts")
    private List<String> conflicts = new ArrayList<>();

    /**
     * Not annotated for the API. Once it is set, modifyComment has no further effect.
     */
    private boolean compareCommentModified;

    public RepComparisonRep() {
    }

    public RepComparisonRep(String comment) {
        this.comment = comment;
    }

    /**
     * Keeps the caller's list as given. A null list makes addConflict throw.
     */
    public RepComparisonRep(String comment, List<String> conflicts) {
        this.comment = comment;
        this.conflicts = conflicts;
    }

    /**
     * @return the comment
     */
    public String getComment() {
        return comment;
    }

    /**
     * @param comment the comment to set
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * @return the conflicts
     */
    public List<String> getConflicts() {
        return conflicts;
    }

    /**
     * @param conflicts the conflicts to set
     */
    public void setConflicts(List<String> conflicts) {
        this.conflicts = conflicts;
    }

    /**
     * @param conflict to add to the conflicts list
     */
    @JsonIgnore
    public void addConflict(String conflict) {
        this.conflicts.add(conflict);
    }

    /**
     * @return the version
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Changes the compare comment, only the first time this is called.
     *
     * @param newComment the new comment
     */

    @JsonIgnore
    public void modifyComment(String newComment) {
        // Only the first call replaces the comment. setComment is not blocked by this flag.
        if (!this.compareCommentModified) {
            comment = newComment;
            this.compareCommentModified = true;
        }
    }

}
