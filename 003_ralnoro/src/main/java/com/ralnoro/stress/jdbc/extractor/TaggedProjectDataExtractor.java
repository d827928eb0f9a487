/*
 * Turns tagged data point rows into TaggedProjectData entries keyed by a normalised data key. The
 * first row for each key builds a cached template holding the key, the period details and the
 * scenario name. Each emitted entry copies those fields and adds the row's value, user, timestamp,
 * source and property id. Later rows for the same key are emitted only when intermediateResults is
 * set.
 */
package com.ralnoro.stress.jdbc.extractor;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.TaggedProjectData;
import com.ralnoro.stress.util.DataKeyBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.jdbc.core.ResultSetExtractor;

public class TaggedProjectDataExtractor implements ResultSetExtractor<List<TaggedProjectData>>  {
	/** Map to hold tagged project data objects keyed by datakey */
	private HashMap<String, TaggedProjectData> dataKeyToTaggedData = new HashMap<String, TaggedProjectData>();	
	/**
	 * Entries in result-set order; this list is returned and kept between calls.
	 */
	private List<TaggedProjectData> results = new ArrayList<TaggedProjectData>();
	/**
	 * Formats period dates as four-digit year, month and day separated by dashes.
	 */
	private SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	List<Scenario> scenarios = null;
	/**
	 * When true, every row emits an entry; when false, only the first row per key does.
	 */
	Boolean intermediateResults = false;
	
	public TaggedProjectDataExtractor(List<Scenario> scenarios, boolean intermediateResults) {
		this.scenarios = scenarios;
		this.intermediateResults = intermediateResults;
	}

	@Override
	public List<TaggedProjectData> extractData(ResultSet rs) throws SQLException {
		DataKeyBuilder builder = new DataKeyBuilder();
		
		while(rs.next()) {			
			// The builder is reused across rows, so it is cleared to keep earlier key parts from
			// mixing in.
			builder.clear();
			
			String dpk = rs.getString("data_point_key");
			String periodId = rs.getString("period_id"); 
			String scenarioName = null;
			
			// The prefix is added even when the period id is empty or null.
			dpk = periodId + "@" + dpk;
			builder.push(dpk);
			// Rows whose raw keys generate the same key share a single cached template.
			dpk = builder.generate(DataKeyBuilder.ALL_HIER_CODES);			
						 			
			boolean firstTime = false;
			TaggedProjectData tpd = dataKeyToTaggedData.get(dpk);
			if( tpd == null ) {
				tpd = new TaggedProjectData();
			
				// Extract scenario name from data point key
				String scenarioLiKey = builder.getScenarioKey();
				// The scenario name stays null when there is no scenario key or no scenario's
				// LiKey matches; the first match wins.
				if(scenarioLiKey != null) {
					builder.remove(scenarioLiKey);
					
					// Get name			
					for(Scenario scenario : this.scenarios) {
						if(scenarioLiKey.equals(scenario.getLiKey())) {
							scenarioName = scenario.getName();
							break;
						}
					}
				}
				
				tpd.setDataKey(dpk);
				tpd.setPeriodId(periodId);
				tpd.setPeriodType(rs.getString("period_type_cd"));
				// A null start or end date is left null.
				java.sql.Date startDt = rs.getDate("start_dt");
				java.sql.Date endDt = rs.getDate("end_dt");
				tpd.setPeriodStartDate(startDt == null ? null : this.dtFormat.format(startDt));
				tpd.setPeriodEndDate(endDt == null ? null : this.dtFormat.format(endDt));
				tpd.setScenarioName(scenarioName);
				firstTime = true;
				
				this.dataKeyToTaggedData.put(dpk, tpd);
			}
			
			// For example, with three rows for one key, false gives one entry with the first row's
			// values, and true gives three entries.
			if( firstTime || this.intermediateResults) {
				// A new object per entry keeps each row's value, user and timestamp from
				// overwriting the cached template.
				TaggedProjectData entryToAdd = new TaggedProjectData();
				
				// Copy from first time entered
				entryToAdd.setDataKey(tpd.getDataKey());
				entryToAdd.setKeys(tpd.getKeys());
				entryToAdd.setPeriodId(tpd.getPeriodId());
				entryToAdd.setPeriodEndDate(tpd.getPeriodEndDate());
				entryToAdd.setPeriodStartDate(tpd.getPeriodStartDate());
				entryToAdd.setPeriodType(tpd.getPeriodType());
				entryToAdd.setScenarioName(tpd.getScenarioName());
				
				// Add new entry data
				entryToAdd.setValue(rs.getString("data_point_val")); 
				entryToAdd.setUserId(rs.getString("created_user_id"));
				entryToAdd.setTimestamp(rs.getTimestamp("created_dttm"));
				entryToAdd.setSourceCode(DataPointValue.DataPointSource.valueOfCode(rs.getString("source_cd")));
				// The property id is read as a string, unlike the other numeric columns.
				entryToAdd.setPropertyId(rs.getString("property_def_sk"));
				
				// Add to results
				this.results.add(entryToAdd);
			}	
		}
		
		return this.results;
	}
	
	public List<TaggedProjectData> getTaggedProjectData() {
		return this.results;
	}

}
