/*
 * Static helpers that each read one named column from the current ResultSet row. requiredFlag
 * decides whether a failed read returns a default value or raises a load error. BigDecimal values
 * are also rounded through SQLHelper before being returned.
 */
package com.ralnoro.risk.modinv.beans.jdbc;

import com.ralnoro.risk.modinv.jdbc.JdbcUtil;
import com.ralnoro.risk.modinv.services.ImportModelsException;
import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.services.SQLHelper;
import com.ralnoro.risk.modinv.util.Messages;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class LoadBaseMapper {
	public static String readSqlString(ResultSet rs, String colName, boolean requiredFlag, String tableName) {
		// On an SQLException with requiredFlag false, each reader returns its starting value: an
		// empty string here, false, 0, or null for timestamps and decimals.
		String readString = "";
		try { readString = JdbcUtil.getString(rs, colName); } catch (SQLException e) { handleError(requiredFlag, tableName, colName ); }
		return readString;	
	}
	
	public static boolean readSqlBoolean(ResultSet rs, String colName, boolean requiredFlag, String tableName) {
		boolean flag = false;
		try { flag = rs.getBoolean(colName); } catch (SQLException e) { handleError(requiredFlag, tableName, colName );  } 
		return flag;
	}
	
	public static int readSqlInt(ResultSet rs, String colName, boolean requiredFlag, String tableName) {
		int readInt = 0;
		try { readInt = rs.getInt(colName); }  catch (SQLException e) { handleError(requiredFlag,  tableName, colName); } 
		return readInt;	
	}

	public static Timestamp readSqlTimeStamp(ResultSet rs, String colName, boolean requiredFlag, String tableName) {
		Timestamp readTimeStamp = null;
		try { readTimeStamp = rs.getTimestamp(colName); } catch (SQLException e) { handleError(requiredFlag,tableName, colName);  } 
		return readTimeStamp;	
	}
	public static BigDecimal readSqlBigDecimal(ResultSet rs, String colName, boolean requiredFlag, String tableName) {
		BigDecimal readBigDecimal = null;
		try { readBigDecimal = SQLHelper.roundBigDecimal(rs.getBigDecimal(colName));  } catch (SQLException e) { handleError(requiredFlag, tableName, colName);  } 
		return readBigDecimal;
	}
	
	/**
	 * A required column that cannot be read raises a RuntimeException wrapping
	 * ImportModelsException. Its message format is filled with the column name, then the table
	 * name. Optional columns return without error.
	 */
	private static void handleError(boolean isRequired, String tableName, String colName){
		if(isRequired) {
			String errMsg = String.format(Messages.getString("MimLoadData.error.missingColumn.fmt"), colName, tableName);
			throw new RuntimeException(new ImportModelsException(MimErrorType.BAD_SAS_NAME, errMsg));
		}
	}


}
