package com.ralnoro.risk.modimp.services.system;

import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageServiceImpl;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemServiceImpl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

/**
 * Custom mapper for name references that can potentially be qualified by a modeling system and
 * or a content package. When an entity with the canHave properties set has a modeling system or
 * content package qualification, the modeling system (followed by the content package if
 * qualified) label is built and added to the name from the entity and returned in the SkName.
 * The name field in these cases is composed of the name field, followed by a space, a left
 * curly brace, space, a modeling system label, end field. A content package label is added to
 * this as another field if the qualification of the entity includes this.
 */
public class SkNameIdMapper implements RowMapper<SkNameId> {

    private static final String MOD_SYS_NAME_FIELD = "modeling_system_nm";
    private static final String MOD_SYS_VERSION_FIELD = "modeling_system_version";
    private static final String CONTENT_PKG_NAME_FIELD = "content_package_nm";
    private static final String CONTENT_PKG__VERSION_FIELD = "content_package_version";
    private static final String SINGLE_ID_FMT =  " { %s }";
    private static final String DUAL_ID_FMT =  " { %s - %s }";
    private String keyField;
    private String nameField;
    private boolean canHaveModelingSystem = false;
    private boolean canHaveContentPackage = false;
    private boolean crossRefs = false;
    private String name;
    private String msName;
    private String msVersion;
    private String cpName;
    private String cpVersion;

    /**
     * Simple constructor with just specification of key and name fields.
     * This mapper does not support modeling system or content package id's.
     * @param keyField the field holding the sk value.
     * @param nameField the field holding the name value.
     */
    public SkNameIdMapper(String keyField, String nameField) {
        this.keyField = keyField;
        this.nameField = nameField;
    }

    /**
     * Constructor with specification of key and name fields
     * and modeling system and content package qualification support.
     * This mapper supports gathering values from the standard fields
     * for modeling system and content package id's, and
     * builds the name from these fields.
     * @param keyField the field holding the sk value.
     * @param nameField the field holding the name value.
     * @param canHaveModelingSystem true if this entity can have a modeling system
     *        id reference.
     * @param canHaveContentPackage true if this entity can have a content package
     *        id reference.
     */
    public SkNameIdMapper(String keyField, String nameField, boolean canHaveModelingSystem,
                          boolean canHaveContentPackage) {
        this.keyField = keyField;
        this.nameField = nameField;
        this.canHaveModelingSystem = canHaveModelingSystem;
        this.canHaveContentPackage = canHaveContentPackage;
    }

    public SkNameId mapRow(ResultSet rs, int rowNum) throws SQLException {
        SkNameId nameKey = new SkNameId();
        nameKey.setSk(rs.getInt(keyField));
        // The name is read before any qualification so the label can be appended to it; a null
        // name with a label yields text beginning with "null".
        name = rs.getString(nameField);
        if (canHaveModelingSystem) {
            String value = rs.getString(MOD_SYS_NAME_FIELD);
            // wasNull must be checked right after the getString it refers to, so the version is
            // read only after the name check passes.
            if (!rs.wasNull()) {
                msName = value;
                value = rs.getString(MOD_SYS_VERSION_FIELD);
                if (!rs.wasNull()) {
                    msVersion = value;
                    // crossRefs is never reset by clear, so once any row has both name and version
                    // it stays true for the life of this mapper.
                    crossRefs = true;
                }
            }
        }
        if (canHaveContentPackage) {
            String value = rs.getString(CONTENT_PKG_NAME_FIELD);
            if (!rs.wasNull()) {
                cpName = value;
                value = rs.getString(CONTENT_PKG__VERSION_FIELD);
                if (!rs.wasNull()) {
                    cpVersion = value;
                    crossRefs = true;
                }
            }
        }
        // The label must be built before clear, since it reads the per-row fields that clear
        // wipes.
        nameKey.setName(getAnnotatedName());
        // The qualification fields are instance state, so clearing them keeps one row's modeling
        // system or content package from leaking into the next row; this also makes one mapper
        // unsafe to share across concurrent queries.
        clear();
        return nameKey;
    }

    /**
     * Appends " { ms }", " { cp }" or " { ms - cp }" to the name, e.g. "Loss" with both present
     * becomes "Loss { msLabel - cpLabel }". A part is used only when its flag is set and both name
     * and version are non-empty.
     */
    private String getAnnotatedName() {
        String annotatedName = name;
        boolean hasMs = (canHaveModelingSystem && StringUtils.isNotEmpty(msName) &&
            StringUtils.isNotEmpty(msVersion));
        boolean hasCp = (canHaveContentPackage && StringUtils.isNotEmpty(cpName) &&
            StringUtils.isNotEmpty(cpVersion));
        if (hasMs) {
            if (hasCp) {
                annotatedName += String.format(DUAL_ID_FMT,
                    ModelingSystemServiceImpl.getModelingSystemLabel(msName, msVersion),
                    ContentPackageServiceImpl.getContentPackageLabel(cpName, cpVersion));
            } else {
                annotatedName += String.format(SINGLE_ID_FMT,
                    ModelingSystemServiceImpl.getModelingSystemLabel(msName, msVersion));
            }
        } else  if (hasCp) {
            annotatedName += String.format(SINGLE_ID_FMT,
                ContentPackageServiceImpl.getContentPackageLabel(cpName,cpVersion));
        }
        // An empty name with no qualification falls through to return the raw name unchanged.
        if (StringUtils.isNotEmpty(annotatedName)) {
            return annotatedName;
        }
        return name;
    }

    private void clear() {
        msName = null;
        msVersion = null;
        cpName = null;
        cpVersion = null;
    }

    /**
     * Indicates that this mapper encountered at least one modeling system
     * and version, or content package and version. This allows consumers
     * to know if this information may be present in the SkNameId objects
     * returned from mapRow.
     * @return true if keys have been found.
     */
    public boolean hasCrossRefs() {
        return crossRefs;
    }
}
