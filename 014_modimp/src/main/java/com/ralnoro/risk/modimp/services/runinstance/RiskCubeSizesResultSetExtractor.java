/*
 * Groups rows of (cube name, property name, property value) into one CubeDetailsRep per cube and
 * keeps the cubes in the order they first appear. The position and node counts are parsed straight
 * into the current rep. The five size properties are held in local strings until the cube's rows
 * end. At that point they are combined through BinaryCalculationUtils into the first node size.
 * The end of a cube is detected either when a new name appears or on the last row, so all rows for
 * a cube must be adjacent; RiskCubeDataHelper queries with "order by name" for this reason.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.runinstance.reps.CubeDetailsRep;
import com.ralnoro.risk.modimp.util.BinaryCalculationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class RiskCubeSizesResultSetExtractor implements ResultSetExtractor<List<CubeDetailsRep>>{


	private static final Log logger = LogFactory.getLog(RiskCubeSizesResultSetExtractor.class);
	
	/**
	 * These are compared exactly against the trimmed PropertyName value. A row with any other
	 * property name still registers its cube but sets nothing.
	 */
	private static String NUM_POSITIONS_PROPERTY = "Number of Positions";
	private static String NUM_NODES_PROPERTY = "Number of Nodes";
	private static String POSITIONS_SIZE_PROPERTY = "Positions Size";
	private static String RESULTS_SIZE_PROPERTY = "Results Size";
	private static String LEVELIZATIONS_SIZE_PROPERTY = "Levelizations Size";
	private static String MARKET_STATES_SIZE_PROPERTY = "Market States Size";
	private static String PRICES_SIZE_PROPERTY = "Prices Size";

	
	@Override
	public List<CubeDetailsRep> extractData(ResultSet rs) throws SQLException, DataAccessException {

		RiskCubeSizesMapper sizesMapper = new RiskCubeSizesMapper();
		// Insertion order is preserved, so the returned list follows the order in which cube names
		// appear in the result set.
		LinkedHashMap<String, CubeDetailsRep> cubeDetails = new LinkedHashMap<>();
		CubeDetailsRep cubeDetailsRep = null;
		// These hold size values for the cube currently being read and are reset whenever a new
		// cube starts.
		String positions = null;
		String results = null;
		String levelizations = null;
		String marketStates = null;
		String prices = null;
		int rowNum = 0;
		while (rs.next()) {
			String[] sizeRow =  sizesMapper.mapRow(rs, rowNum);
			String cubeName = sizeRow[0];
			// A null cube name never matches, so every null-name row starts a new rep. Putting it
			// under the null key replaces the earlier null-name entry in the map.
			if (cubeName != null && cubeDetails.containsKey(cubeName)) {
				cubeDetailsRep = cubeDetails.get(cubeName);
			} else {
				
				// The first row of a new cube means the previous cube's sizes are complete.
				// Example: rows A/Positions Size, A/Results Size, B/Number of Nodes. When the B
				// row is read, A's first node size is computed from its two sizes plus three
				// nulls, before the locals are cleared for B.
				if (cubeDetailsRep != null) {
					cubeDetailsRep.setFirstNodeSize(BinaryCalculationUtils.convertAndAddBinaryStrings(new String[] { positions, results, levelizations, marketStates, prices }));

					logger.info(String.format("Cube: %s - calculated first node size = %d with positions=%s, results=%s, levelizations=%s, marketStates=%s, prices=%s.",
							cubeDetailsRep.getName(), Long.valueOf(cubeDetailsRep.getFirstNodeSize().longValue()), positions, results, levelizations, marketStates, prices));  
				}
				
				cubeDetailsRep = new CubeDetailsRep();
				cubeDetailsRep.setName(cubeName);
				cubeDetails.put(cubeName, cubeDetailsRep);
				
				positions = null;
				results = null;
				levelizations = null;
				marketStates = null;
				prices = null;
			}

				
			String propertyName = sizeRow[1];
			String propertyValue = sizeRow[2];
			
			if (StringUtils.equals(NUM_POSITIONS_PROPERTY, propertyName)) {
				// NumberUtils.createInteger returns null for a null value and throws
				// NumberFormatException for text that is not a number.
				cubeDetailsRep.setInstrumentsCount(NumberUtils.createInteger(propertyValue));
			} else if (StringUtils.equals(NUM_NODES_PROPERTY, propertyName)) {
				cubeDetailsRep.setNodesCount(NumberUtils.createInteger(propertyValue));
			} else if (StringUtils.equals(POSITIONS_SIZE_PROPERTY, sizeRow[1])) {	
				positions = propertyValue;
			} else if (StringUtils.equals(RESULTS_SIZE_PROPERTY, propertyName)) {
				results = propertyValue;
			} else if (StringUtils.equals(LEVELIZATIONS_SIZE_PROPERTY, propertyName)) {
				levelizations = propertyValue;
			} else if (StringUtils.equals(MARKET_STATES_SIZE_PROPERTY, propertyName)) {
				marketStates = propertyValue;
			} else if (StringUtils.equals(PRICES_SIZE_PROPERTY, propertyName)) {
				prices = propertyValue;
			}
				
			// No following row exists to trigger the calculation for the final cube, so it is done
			// here. If there are no rows at all, the loop never runs and nothing is calculated.
			if (rs.isLast() && cubeDetailsRep != null) {//Setting first node value is done based on value for previous cube (using current).  Make sure last cube is set...
				cubeDetailsRep.setFirstNodeSize(BinaryCalculationUtils.convertAndAddBinaryStrings(new String[] { positions, results, levelizations, marketStates, prices }));
				
				logger.info(String.format("Cube: %s - calculated first node size = %d with positions=%s, results=%s, levelizations=%s, marketStates=%s, prices=%s.",
						cubeDetailsRep.getName(), Long.valueOf(cubeDetailsRep.getFirstNodeSize().longValue()), positions, results, levelizations, marketStates, prices));  
			}
			rowNum++;
		}		
		
		// The list holds one rep per distinct cube name, or is empty when the result set has no
		// rows.
		return new ArrayList<CubeDetailsRep>(cubeDetails.values());
	}
	
	/**
	 * Reads the name, propertyname and propertyvalue columns by label and returns them as a
	 * three-element array in that order.
	 */
	private static class RiskCubeSizesMapper implements RowMapper<String[]> {

		private static String CUBE_NAME_FIELD = "name";
		private static String NAME_FIELD = "propertyname";
		private static String VALUE_FIELD = "propertyvalue";
		
		
		@Override
		public String[] mapRow(ResultSet rs, int rowNum) throws SQLException {
		    String[] values = new String[3];
			
			String value = rs.getString(CUBE_NAME_FIELD);
			// wasNull is checked so that a SQL NULL is kept as null instead of being trimmed.
			// Trimming padded text, such as "Results Size   " becoming "Results Size", lets the
			// exact property-name comparisons match.
			if (!rs.wasNull()) {
				values[0] = value.trim();
			} else {
				values[0] = value;
			}
			
			value = rs.getString(NAME_FIELD);
			if (!rs.wasNull()) {
				values[1] = value.trim();
			} else {
				values[1] = value;
			}
			
			value = rs.getString(VALUE_FIELD);
			if (!rs.wasNull()) {
				values[2] = value.trim();
			} else {
				values[2] = value;
			}
			return values;
		}
	}
}
