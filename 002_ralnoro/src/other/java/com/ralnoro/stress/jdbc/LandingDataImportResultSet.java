/*
 * Exposes a SAS data set of landing cell values as rows under the column labels a data load reads.
 * It derives period type, legal entity, measure value and date, property id and X/Y/Z line-item
 * keys from the data set's own columns. The constructor opens only a one-row probe.
 * setHierarchyPrefix must run before rows are read, because it reloads the rows for one template
 * and builds HEADERS. getString and next work together so that a record with a code shorter than 3
 * characters is produced twice, first padded and then unpadded. The property id comes from a
 * project property that is created or refreshed lazily to record the data set's location and
 * modification time.
 */
package com.ralnoro.stress.jdbc;

import com.ralnoro.stress.config.bean.KeyValue;
import com.ralnoro.stress.rest.reps.ProjectProperty;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;
import com.ralnoro.stress.rest.services.DataLoadService;
import com.ralnoro.stress.rest.services.ProjectPropertyService;
import com.ralnoro.stress.taxonomy.DpmUtil;
import com.ralnoro.stress.util.SASCodeExecutorCapture;

import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

public class LandingDataImportResultSet extends FileLoader.DataSetFileResultSet 
{
    private static final String LEGAL_ENTITY_ID = "LEGAL_ENTITY_ID";
    /**
     * ROAD_FMT is the alias under which each query returns REPORT_AS_OF_DT formatted with DATE7.;
     * getDate reads the date from it.
     */
    private static final String REPORT_AS_OF_DT = "REPORT_AS_OF_DT", REPORT_AS_OF_DT_FMT = "ROAD_FMT";
    private static final String TEMPLATE_CD = "TEMPLATE_CD";
    public static final String COLUMN_CD = "COLUMN_CD", ROW_CD = "ROW_CD", SHEET_CD = "SHEET_CD";
    private static final String CELL_VAL = "CELL_VAL";
    private static final String DTL_DATA_LOC = "DTL_DATA_LOC";
    
    /**
     * Built by setHierarchyPrefix. Until then getHeaders returns null and getColumnCount cannot
     * run.
     */
    private String [] HEADERS;

    private String entityHierName, hierPrefix;
    private JdbcTemplate jdbcTemplate;
    private TaxonomyPackage taxPack;
    private String periodType, dsPath, dsFilePath, lastModified;
    /**
     * Holds the dimensions whose code on the current record was returned padded and must be
     * returned again unpadded. While the set is non-empty, next() stays on the same record.
     */
    private Set<DpmUtil.Dim> returnRecordAgainNotPadded = new HashSet<DpmUtil.Dim>();
    private ProjectProperty projProperty;

    private static final String NAME_SPACE = "RegCap", LAST_MODIFIED_PROP = "LastModified", LOCATION_PROP = "Location", DESCRIPTION = "Auto generated for package data load";

    public LandingDataImportResultSet(SASCodeExecutorCapture sas, String dsPath, String dsFilePath, String lastModified, JdbcTemplate jdbcTemplate, TaxonomyPackage taxPack) throws IOException, SQLException, Exception
    {
        // The (obs=1) option limits this first query to one observation. setHierarchyPrefix later
        // replaces it with the real row set.
        super(sas.getJdbcTemplate(), "select *, REPORT_AS_OF_DT FORMAT=DATE7. as " + REPORT_AS_OF_DT_FMT + " from " + dsPath + " (obs=1)");

        // The entity hierarchy's name becomes the column label under which LEGAL_ENTITY_ID is
        // returned.
        entityHierName = jdbcTemplate.queryForObject("select hierarchy_nm from hierarchy_definition hd where hierarchy_definition_sk = " + taxPack.getEntityHierarchyKey(), String.class);

        this.jdbcTemplate = jdbcTemplate;
        this.taxPack = taxPack;
        this.dsPath = dsPath;
        this.dsFilePath = dsFilePath;
        this.lastModified = lastModified;
    }

    @Override
    public String[] getHeaders() 
    {
        return HEADERS;
    }

    @Override
    public int getColumnCount() 
    {
        return HEADERS.length;
    }
    
    @Override
    public String getString(String columnLabel) 
    {
        return getString(columnLabel, true);
    }

    /**
     * Resolves a data-load label to a value from the current record. Labels that match no branch
     * yield null, and wasNull reflects the returned value.
     */
    public String getString(String columnLabel, boolean pad) 
    {
        String value = null, code;
        
        DpmUtil.Dim dim;
        wasNull = true;

        if (columnLabel.equals(DataLoadService.DataLoadColumn.PERIOD_TYPE.getCode()))
        {
            // The period type is queried once per instance and cached. JdbcTemplate.queryForObject
            // throws unless exactly one distinct value comes back.
            if (periodType == null)
            {
                String sql = new StringBuilder()
                    .append("select distinct tp.period_type_cd from time_period tp join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = ")
                    .append(taxPack.getKey())
                    .append(" join hierarchy_line_item hli on tpd.time_hierarchy_definition_sk = hli.hierarchy_definition_sk and hli.level_no = tpd.time_level_no")
                    .append(" join dimension_member_detail dm on dm.li_key = hli.li_key and dm.period_id = tp.period_id")
                    .toString();

                periodType = jdbcTemplate.queryForObject(sql, String.class);
            }
            
            value = periodType;
        }
        else if (columnLabel.equals(entityHierName))
        {
            value = super.getString(LEGAL_ENTITY_ID);
        }
        else if(columnLabel.equals(SHEET_CD)
                || columnLabel.equals(ROW_CD)
                || columnLabel.equals(COLUMN_CD))
        {
            value = super.getString(columnLabel).trim();
        }
        else if (columnLabel.equals(DataLoadService.DataLoadColumn.MEASURE_VAL.getCode()))
        {
            value = super.getString(CELL_VAL).trim();
        }
        else if (columnLabel.equals(DataLoadService.DataLoadColumn.PROPERTY_ID.getCode()))
        {
            // A property id is returned only for records with a non-blank DTL_DATA_LOC; other
            // records get null.
            String dataLoc = super.getString(DTL_DATA_LOC);

            if (dataLoc != null && !dataLoc.trim().isEmpty())
            {
                value = Integer.toString(getProjectProperty().getKey());
            }
        }
        else
        {
            // The template code is derived from the record's TEMPLATE_CD. It qualifies the
            // line-item key looked up for the X, Y or Z label.
            String templateCd = DpmUtil.getTemplateCode(super.getString(TEMPLATE_CD));

            dim = null;
            code = null;

            // X reads COLUMN_CD, Y reads ROW_CD and Z reads SHEET_CD.
            if (columnLabel.equals(hierPrefix + "_X"))
            {
                code = COLUMN_CD;
                dim = DpmUtil.Dim.X;
            }
            else if (columnLabel.equals(hierPrefix + "_Y"))
            {
                code = ROW_CD;
                dim = DpmUtil.Dim.Y;
            }
            else if (columnLabel.equals(hierPrefix + "_Z"))
            {
                code = SHEET_CD;
                dim = DpmUtil.Dim.Z;
            }

            if (code != null)
            {
                value = super.getString(code);

                // Codes shorter than 3 characters are first returned padded; the dimension
                // is remembered so next() hands back the same record, which is then
                // returned unpadded.
                if (pad && value.length() < 3)
                {
                    // Take ROW_CD "5" as an example. The first read of the _Y label adds Y and
                    // pads the code. next() then returns true without advancing, so the second
                    // read finds Y, removes it and does not pad. The following next() moves on.
                    // Calling with pad false skips this cycle altogether.
                    if (returnRecordAgainNotPadded.contains(dim))
                    {
                        returnRecordAgainNotPadded.remove(dim);

                        pad = false;
                    }
                    else
                    {
                        returnRecordAgainNotPadded.add(dim);

                        pad = true;
                    }
                }

                // The result is whatever getLiKey returns for the template, dimension, code and
                // pad flag; null makes wasNull true.
                value = DpmUtil.getLiKey(templateCd, dim, value, pad);
            }
        }

        wasNull = value == null;

        return value;
    }

    @Override
    public void resetData(String sql, String... varsWithMissing) throws SQLException 
    {
        // Clearing the set first stops a repeat left over from the old rows from making next()
        // return true on the new data without advancing.
        if (returnRecordAgainNotPadded != null)
        {
            returnRecordAgainNotPadded.clear();
        }

        super.resetData(sql, varsWithMissing);
    }

    @Override
    public boolean next() 
    {
        if (returnRecordAgainNotPadded != null && !returnRecordAgainNotPadded.isEmpty())
        {
            return true;
        }

        return super.next();
    }

    @Override
    public Date getDate(String columnLabel) 
    {
        Date date = null;

        // Only the measure-date label yields a value, read from the formatted ROAD_FMT alias;
        // every other label returns null.
        if (columnLabel.equals(DataLoadService.DataLoadColumn.MEASURE_DATE.getCode()))
        {
            date = super.getDate(REPORT_AS_OF_DT_FMT);
        }

        wasNull =  date == null;

        return date;
    }

    public void setHierarchyPrefix(String hierPrefix, String version) throws Exception
    {
        // The rows are reloaded for this template only, and rows with a null CELL_VAL are dropped.
        // Single quotes are doubled for the SQL literal. The filter uses the raw prefix, but
        // headers use the trimmed form with underscores: " C 01.00 " becomes "C_01.00".
        resetData("select *, " + REPORT_AS_OF_DT + " FORMAT=DATE7. as " + REPORT_AS_OF_DT_FMT + " from " + dsPath + " where template_cd = '" + hierPrefix.replace("'", "''") + "' and not " + CELL_VAL + " is null", CELL_VAL);

        this.hierPrefix = hierPrefix.trim().replaceAll(" ", "_");

        // zCount counts the hierarchy definitions named prefix_Z at this version. The array holds
        // the enum columns plus entity, X and Y, plus zCount slots. With five enum columns and
        // zCount 1, its length is 9, and the Z header is written only when zCount is exactly 1.
        int zCount = jdbcTemplate.queryForObject("select count(*) from hierarchy_definition where hierarchy_nm = ? "
                + " and hierarchy_version_txt = ?", Integer.class, this.hierPrefix + "_Z", version);

        int idx = 0;

        HEADERS = new String[DataLoadService.DataLoadColumn.values().length + 3 + zCount];

        for (DataLoadService.DataLoadColumn col : DataLoadService.DataLoadColumn.values() )
        {
            HEADERS[idx++] = col.getCode();
        }

        HEADERS[idx++] = entityHierName;
        HEADERS[idx++] = this.hierPrefix + "_X";
        HEADERS[idx++] = this.hierPrefix + "_Y";

        if (zCount == 1)
        {
            HEADERS[idx++] = this.hierPrefix + "_Z";
        }
    }

    /**
     * Finds the project property named after dsPath in the RegCap namespace and uses the first
     * match. When its LastModified or Location value differs, the new value is stored. Before the
     * update is saved, data_point_value rows pointing at this property have property_def_sk
     * cleared. With no match, a property is created holding both values. The result is cached for
     * the instance.
     */
    private ProjectProperty getProjectProperty()
    {
        if (projProperty == null)
        {
            List<ProjectProperty> existing = ProjectPropertyService.projectPropertyService.listProjectProperties(taxPack.getProjectKey(), dsPath, NAME_SPACE);

            if (!existing.isEmpty())
            {
                boolean update = false;

                projProperty = existing.get(0);

                for (KeyValue keyValue : projProperty.getProperties())
                {
                    if (keyValue.getKey().equals(LAST_MODIFIED_PROP) && !keyValue.getValue().equals(lastModified))
                    {
                        update = true;
                        keyValue.setValue(lastModified);
                    }
                    else if (keyValue.getKey().equals(LOCATION_PROP) && !keyValue.getValue().equals(dsFilePath))
                    {
                        update = true;
                        keyValue.setValue(dsFilePath);
                    }
                }

                if (update)
                {
                    jdbcTemplate.update("update data_point_value set property_def_sk = null where property_def_sk = " + projProperty.getKey());
                    projProperty = ProjectPropertyService.projectPropertyService.updateProjectProperty(projProperty);
                }
            }
            else
            {
                projProperty = new ProjectProperty();

                projProperty.setProjectKey(taxPack.getProjectKey());
                projProperty.setNamespace(NAME_SPACE);
                projProperty.setName(dsPath);
                projProperty.setDescription(DESCRIPTION);

                List<KeyValue> keyValues = new ArrayList<KeyValue>();

                keyValues.add(new KeyValue(LOCATION_PROP, dsFilePath));
                keyValues.add(new KeyValue(LAST_MODIFIED_PROP, lastModified));

                projProperty.setProperties(keyValues);

                projProperty = ProjectPropertyService.projectPropertyService.createProjectProperty(projProperty);
            }
        }

        return projProperty;
    }
}
