/*
 * Before the common initialization, rewrites the li keys of the report's filters from run
 * parameters held as JSON in the config. Entity filters get the run's entity li key, and custom
 * filters get a line item chosen by a database query on the run currency. The tuple, tuple3 and
 * range lookups all return null.
 */
package com.ralnoro.risk.output.data;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.process.parm.bean.PackagesReportsRun;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.util.BeanGetter;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class PackageReportData extends BaseData {

  @Override
  public void initialize(ReportConfig config) {
    // If the parameters cannot be read into a PackagesReportsRun, parm stays null and every filter
    // keeps its current li key.
    ObjectMapper objectMapper = new ObjectMapper();
    PackagesReportsRun parm = null;
    try {
      parm = objectMapper.readValue(config.getParms(), PackagesReportsRun.class);
    } catch (Exception e) {
    }

    if (parm != null) {
      JdbcTemplate jdbcTemplate = null;
      for (SheetFilter filter : config.getDataCache().getFilters()) {
        if (filter.getDimensionType() == Dimension.DimensionType.ENTITY) {
          filter.setLiKey(parm.getEntityLikey());
        } else if (filter.getDimensionType() == Dimension.DimensionType.CUSTOM) {
          // The JdbcTemplate is built only when the first custom filter is met, and the same one
          // is reused for any later custom filters.
          if (jdbcTemplate == null) {
            AtomikosNonXADataSourceBean dataSource = (AtomikosNonXADataSourceBean)BeanGetter.getBean("stressDataSource");
            jdbcTemplate = new JdbcTemplate(dataSource);
          }

          try {
            // Matches the line item ending in "_z_" plus the run currency, or the one ending in
            // "_z_999". In LIKE, "_" also matches any single character.
            // When both match, the run currency one is used; when there is none, the filter's
            // current li key is kept.
            List<String> likeys = jdbcTemplate.queryForList("select li_key from hierarchy_line_item where hierarchy_definition_sk = ? and (li_key like ? or li_key like '%_z_999')", String.class, filter.getHierarchyKey(), "%_z_" + parm.getCurrencyLikey());
            String likey = null;
            // The first row is taken as a starting choice, and a later row replaces it only when
            // it ends with the run currency suffix. So among several currency matches, the last
            // one returned wins.
            for (String key : likeys) {
              if (likey == null || key.endsWith("_z_" + parm.getCurrencyLikey())) {
                likey = key;
              }
            }
            if (likey != null) {
              filter.setLiKey(likey);
            }
          } catch (EmptyResultDataAccessException e) {
          }
        }
      }
    }
    // Runs last, after the filters of the config's data cache have been changed in place.
    super.initialize(config);
  }

  @Override
  public TupleValue<?> get(Tuple tuple) {
    return null;
  }

  @Override
  public String[] listUniqueTuple3s(String sourceId) {
    return null;
  }

  @Override
  public List<String> getRowRange(String sheetName, String fromRowId, String toRowId) {
    return null;
  }

  @Override
  public List<String> getColumnRange(String sheetName, String fromColId, String toColId) {
    return null;
  }

}
