/*
 * Points the report's data cache filters at the current run before the base class initializes. The
 * run parameters are read from the config's JSON: ENTITY filters take the run's entity li key, and
 * CUSTOM filters take the hierarchy line item for the run's currency, falling back to the 999
 * item. If the parameters cannot be parsed, the filters stay as configured.
 */
package com.ralnoro.risk.output.data;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.stress.config.bean.HierarchyCategory;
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
    // dynamically update data tuple filters if entity or currency based

    ObjectMapper objectMapper = new ObjectMapper();
    PackagesReportsRun parm = null;
    try {
      parm = (PackagesReportsRun) objectMapper.readValue(config.getParms(),
                                                         PackagesReportsRun.class);
    } catch (Exception e) {
    }
    // A parse failure leaves parm null, so no filter is changed.
    if (parm != null) {
      JdbcTemplate jdbcTemplate = null;
      for (SheetFilter filter : config.getDataCache().getFilters()) {
        if (filter.getHierarchyCategoryCode() == HierarchyCategory.HierarchyCategoryCode.ENTITY) {
          filter.setLiKey(parm.getEntityLikey());
        } else if (filter.getHierarchyCategoryCode() == HierarchyCategory.HierarchyCategoryCode.CUSTOM) {
          // The JDBC template is built on the first CUSTOM filter and reused for the rest, so a
          // config without CUSTOM filters never looks up the data source.
          if (jdbcTemplate == null) {
            AtomikosNonXADataSourceBean dataSource =
                (AtomikosNonXADataSourceBean) BeanGetter.getBean("stressDataSource");
            jdbcTemplate = new JdbcTemplate(dataSource);
          }
          try {
            // Takes the currency's Z line item of the hierarchy, or its 999 item when the
            // currency has none.
            List<String> likeys = jdbcTemplate
                .queryForList(
                                "select li_key from hierarchy_line_item where hierarchy_definition_sk = ? "
                                    + "and (li_key like ? or li_key like '%_z_999') "
                                    + "order by case when li_key like ? then 0 else 1 end",
                                String.class, new Object[] { filter.getHierarchyKey(),
                                    "%_z_" + parm.getCurrencyLikey(),
                                    "%_z_" + parm.getCurrencyLikey() });
            // When neither the currency item nor the 999 item exists, the filter keeps its
            // configured li key.
            if (!likeys.isEmpty()) {
              filter.setLiKey(likeys.get(0));
            }
          } catch (EmptyResultDataAccessException e) {
          }
        }
      }
    }

    // The base class is always initialized, whether or not any filters were changed.
    super.initialize(config);
  }

  /**
   * This class answers no tuple or range lookups; all four return null.
   */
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
