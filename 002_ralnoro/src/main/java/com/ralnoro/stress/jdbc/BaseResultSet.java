package com.ralnoro.stress.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A ResultSet whose every operation is unsupported. Result sets that read rows from other
 * sources (files, data sets, cubes) extend it and override only what their readers call.
 */
public abstract class BaseResultSet implements ResultSet {

	protected SQLException unsupported(String operation) {
		return new SQLFeatureNotSupportedException(getClass().getSimpleName() + " does not support " + operation);
	}

	public boolean absolute(int a) throws SQLException { throw unsupported("absolute"); }
	public void afterLast() throws SQLException { throw unsupported("afterLast"); }
	public void beforeFirst() throws SQLException { throw unsupported("beforeFirst"); }
	public void cancelRowUpdates() throws SQLException { throw unsupported("cancelRowUpdates"); }
	public void clearWarnings() throws SQLException { throw unsupported("clearWarnings"); }
	public void close() throws SQLException { throw unsupported("close"); }
	public void deleteRow() throws SQLException { throw unsupported("deleteRow"); }
	public int findColumn(String a) throws SQLException { throw unsupported("findColumn"); }
	public boolean first() throws SQLException { throw unsupported("first"); }
	public Array getArray(String a) throws SQLException { throw unsupported("getArray"); }
	public Array getArray(int a) throws SQLException { throw unsupported("getArray"); }
	public InputStream getAsciiStream(String a) throws SQLException { throw unsupported("getAsciiStream"); }
	public InputStream getAsciiStream(int a) throws SQLException { throw unsupported("getAsciiStream"); }
	public BigDecimal getBigDecimal(String a, int b) throws SQLException { throw unsupported("getBigDecimal"); }
	public BigDecimal getBigDecimal(String a) throws SQLException { throw unsupported("getBigDecimal"); }
	public BigDecimal getBigDecimal(int a, int b) throws SQLException { throw unsupported("getBigDecimal"); }
	public BigDecimal getBigDecimal(int a) throws SQLException { throw unsupported("getBigDecimal"); }
	public InputStream getBinaryStream(String a) throws SQLException { throw unsupported("getBinaryStream"); }
	public InputStream getBinaryStream(int a) throws SQLException { throw unsupported("getBinaryStream"); }
	public Blob getBlob(String a) throws SQLException { throw unsupported("getBlob"); }
	public Blob getBlob(int a) throws SQLException { throw unsupported("getBlob"); }
	public boolean getBoolean(String a) throws SQLException { throw unsupported("getBoolean"); }
	public boolean getBoolean(int a) throws SQLException { throw unsupported("getBoolean"); }
	public byte getByte(String a) throws SQLException { throw unsupported("getByte"); }
	public byte getByte(int a) throws SQLException { throw unsupported("getByte"); }
	public byte[] getBytes(String a) throws SQLException { throw unsupported("getBytes"); }
	public byte[] getBytes(int a) throws SQLException { throw unsupported("getBytes"); }
	public Reader getCharacterStream(String a) throws SQLException { throw unsupported("getCharacterStream"); }
	public Reader getCharacterStream(int a) throws SQLException { throw unsupported("getCharacterStream"); }
	public Clob getClob(String a) throws SQLException { throw unsupported("getClob"); }
	public Clob getClob(int a) throws SQLException { throw unsupported("getClob"); }
	public int getConcurrency() throws SQLException { throw unsupported("getConcurrency"); }
	public String getCursorName() throws SQLException { throw unsupported("getCursorName"); }
	public Date getDate(String a, Calendar b) throws SQLException { throw unsupported("getDate"); }
	public Date getDate(String a) throws SQLException { throw unsupported("getDate"); }
	public Date getDate(int a, Calendar b) throws SQLException { throw unsupported("getDate"); }
	public Date getDate(int a) throws SQLException { throw unsupported("getDate"); }
	public double getDouble(String a) throws SQLException { throw unsupported("getDouble"); }
	public double getDouble(int a) throws SQLException { throw unsupported("getDouble"); }
	public int getFetchDirection() throws SQLException { throw unsupported("getFetchDirection"); }
	public int getFetchSize() throws SQLException { throw unsupported("getFetchSize"); }
	public float getFloat(String a) throws SQLException { throw unsupported("getFloat"); }
	public float getFloat(int a) throws SQLException { throw unsupported("getFloat"); }
	public int getHoldability() throws SQLException { throw unsupported("getHoldability"); }
	public int getInt(String a) throws SQLException { throw unsupported("getInt"); }
	public int getInt(int a) throws SQLException { throw unsupported("getInt"); }
	public long getLong(String a) throws SQLException { throw unsupported("getLong"); }
	public long getLong(int a) throws SQLException { throw unsupported("getLong"); }
	public ResultSetMetaData getMetaData() throws SQLException { throw unsupported("getMetaData"); }
	public Reader getNCharacterStream(String a) throws SQLException { throw unsupported("getNCharacterStream"); }
	public Reader getNCharacterStream(int a) throws SQLException { throw unsupported("getNCharacterStream"); }
	public NClob getNClob(String a) throws SQLException { throw unsupported("getNClob"); }
	public NClob getNClob(int a) throws SQLException { throw unsupported("getNClob"); }
	public String getNString(String a) throws SQLException { throw unsupported("getNString"); }
	public String getNString(int a) throws SQLException { throw unsupported("getNString"); }
	public <T> T getObject(String a, Class<T> b) throws SQLException { throw unsupported("getObject"); }
	public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { throw unsupported("getObject"); }
	public Object getObject(String a) throws SQLException { throw unsupported("getObject"); }
	public <T> T getObject(int a, Class<T> b) throws SQLException { throw unsupported("getObject"); }
	public Object getObject(int a, Map<String, Class<?>> b) throws SQLException { throw unsupported("getObject"); }
	public Object getObject(int a) throws SQLException { throw unsupported("getObject"); }
	public Ref getRef(String a) throws SQLException { throw unsupported("getRef"); }
	public Ref getRef(int a) throws SQLException { throw unsupported("getRef"); }
	public int getRow() throws SQLException { throw unsupported("getRow"); }
	public RowId getRowId(String a) throws SQLException { throw unsupported("getRowId"); }
	public RowId getRowId(int a) throws SQLException { throw unsupported("getRowId"); }
	public SQLXML getSQLXML(String a) throws SQLException { throw unsupported("getSQLXML"); }
	public SQLXML getSQLXML(int a) throws SQLException { throw unsupported("getSQLXML"); }
	public short getShort(String a) throws SQLException { throw unsupported("getShort"); }
	public short getShort(int a) throws SQLException { throw unsupported("getShort"); }
	public Statement getStatement() throws SQLException { throw unsupported("getStatement"); }
	public String getString(String a) throws SQLException { throw unsupported("getString"); }
	public String getString(int a) throws SQLException { throw unsupported("getString"); }
	public Time getTime(String a, Calendar b) throws SQLException { throw unsupported("getTime"); }
	public Time getTime(String a) throws SQLException { throw unsupported("getTime"); }
	public Time getTime(int a, Calendar b) throws SQLException { throw unsupported("getTime"); }
	public Time getTime(int a) throws SQLException { throw unsupported("getTime"); }
	public Timestamp getTimestamp(String a, Calendar b) throws SQLException { throw unsupported("getTimestamp"); }
	public Timestamp getTimestamp(String a) throws SQLException { throw unsupported("getTimestamp"); }
	public Timestamp getTimestamp(int a, Calendar b) throws SQLException { throw unsupported("getTimestamp"); }
	public Timestamp getTimestamp(int a) throws SQLException { throw unsupported("getTimestamp"); }
	public int getType() throws SQLException { throw unsupported("getType"); }
	public URL getURL(String a) throws SQLException { throw unsupported("getURL"); }
	public URL getURL(int a) throws SQLException { throw unsupported("getURL"); }
	public InputStream getUnicodeStream(String a) throws SQLException { throw unsupported("getUnicodeStream"); }
	public InputStream getUnicodeStream(int a) throws SQLException { throw unsupported("getUnicodeStream"); }
	public SQLWarning getWarnings() throws SQLException { throw unsupported("getWarnings"); }
	public void insertRow() throws SQLException { throw unsupported("insertRow"); }
	public boolean isAfterLast() throws SQLException { throw unsupported("isAfterLast"); }
	public boolean isBeforeFirst() throws SQLException { throw unsupported("isBeforeFirst"); }
	public boolean isClosed() throws SQLException { throw unsupported("isClosed"); }
	public boolean isFirst() throws SQLException { throw unsupported("isFirst"); }
	public boolean isLast() throws SQLException { throw unsupported("isLast"); }
	public boolean isWrapperFor(Class<?> a) throws SQLException { throw unsupported("isWrapperFor"); }
	public boolean last() throws SQLException { throw unsupported("last"); }
	public void moveToCurrentRow() throws SQLException { throw unsupported("moveToCurrentRow"); }
	public void moveToInsertRow() throws SQLException { throw unsupported("moveToInsertRow"); }
	public boolean next() throws SQLException { throw unsupported("next"); }
	public boolean previous() throws SQLException { throw unsupported("previous"); }
	public void refreshRow() throws SQLException { throw unsupported("refreshRow"); }
	public boolean relative(int a) throws SQLException { throw unsupported("relative"); }
	public boolean rowDeleted() throws SQLException { throw unsupported("rowDeleted"); }
	public boolean rowInserted() throws SQLException { throw unsupported("rowInserted"); }
	public boolean rowUpdated() throws SQLException { throw unsupported("rowUpdated"); }
	public void setFetchDirection(int a) throws SQLException { throw unsupported("setFetchDirection"); }
	public void setFetchSize(int a) throws SQLException { throw unsupported("setFetchSize"); }
	public <T> T unwrap(Class<T> a) throws SQLException { throw unsupported("unwrap"); }
	public void updateArray(String a, Array b) throws SQLException { throw unsupported("updateArray"); }
	public void updateArray(int a, Array b) throws SQLException { throw unsupported("updateArray"); }
	public void updateAsciiStream(String a, InputStream b, int c) throws SQLException { throw unsupported("updateAsciiStream"); }
	public void updateAsciiStream(String a, InputStream b, long c) throws SQLException { throw unsupported("updateAsciiStream"); }
	public void updateAsciiStream(String a, InputStream b) throws SQLException { throw unsupported("updateAsciiStream"); }
	public void updateAsciiStream(int a, InputStream b, int c) throws SQLException { throw unsupported("updateAsciiStream"); }
	public void updateAsciiStream(int a, InputStream b, long c) throws SQLException { throw unsupported("updateAsciiStream"); }
	public void updateAsciiStream(int a, InputStream b) throws SQLException { throw unsupported("updateAsciiStream"); }
	public void updateBigDecimal(String a, BigDecimal b) throws SQLException { throw unsupported("updateBigDecimal"); }
	public void updateBigDecimal(int a, BigDecimal b) throws SQLException { throw unsupported("updateBigDecimal"); }
	public void updateBinaryStream(String a, InputStream b, int c) throws SQLException { throw unsupported("updateBinaryStream"); }
	public void updateBinaryStream(String a, InputStream b, long c) throws SQLException { throw unsupported("updateBinaryStream"); }
	public void updateBinaryStream(String a, InputStream b) throws SQLException { throw unsupported("updateBinaryStream"); }
	public void updateBinaryStream(int a, InputStream b, int c) throws SQLException { throw unsupported("updateBinaryStream"); }
	public void updateBinaryStream(int a, InputStream b, long c) throws SQLException { throw unsupported("updateBinaryStream"); }
	public void updateBinaryStream(int a, InputStream b) throws SQLException { throw unsupported("updateBinaryStream"); }
	public void updateBlob(String a, InputStream b, long c) throws SQLException { throw unsupported("updateBlob"); }
	public void updateBlob(String a, InputStream b) throws SQLException { throw unsupported("updateBlob"); }
	public void updateBlob(String a, Blob b) throws SQLException { throw unsupported("updateBlob"); }
	public void updateBlob(int a, InputStream b, long c) throws SQLException { throw unsupported("updateBlob"); }
	public void updateBlob(int a, InputStream b) throws SQLException { throw unsupported("updateBlob"); }
	public void updateBlob(int a, Blob b) throws SQLException { throw unsupported("updateBlob"); }
	public void updateBoolean(String a, boolean b) throws SQLException { throw unsupported("updateBoolean"); }
	public void updateBoolean(int a, boolean b) throws SQLException { throw unsupported("updateBoolean"); }
	public void updateByte(String a, byte b) throws SQLException { throw unsupported("updateByte"); }
	public void updateByte(int a, byte b) throws SQLException { throw unsupported("updateByte"); }
	public void updateBytes(String a, byte[] b) throws SQLException { throw unsupported("updateBytes"); }
	public void updateBytes(int a, byte[] b) throws SQLException { throw unsupported("updateBytes"); }
	public void updateCharacterStream(String a, Reader b, int c) throws SQLException { throw unsupported("updateCharacterStream"); }
	public void updateCharacterStream(String a, Reader b, long c) throws SQLException { throw unsupported("updateCharacterStream"); }
	public void updateCharacterStream(String a, Reader b) throws SQLException { throw unsupported("updateCharacterStream"); }
	public void updateCharacterStream(int a, Reader b, int c) throws SQLException { throw unsupported("updateCharacterStream"); }
	public void updateCharacterStream(int a, Reader b, long c) throws SQLException { throw unsupported("updateCharacterStream"); }
	public void updateCharacterStream(int a, Reader b) throws SQLException { throw unsupported("updateCharacterStream"); }
	public void updateClob(String a, Reader b, long c) throws SQLException { throw unsupported("updateClob"); }
	public void updateClob(String a, Reader b) throws SQLException { throw unsupported("updateClob"); }
	public void updateClob(String a, Clob b) throws SQLException { throw unsupported("updateClob"); }
	public void updateClob(int a, Reader b, long c) throws SQLException { throw unsupported("updateClob"); }
	public void updateClob(int a, Reader b) throws SQLException { throw unsupported("updateClob"); }
	public void updateClob(int a, Clob b) throws SQLException { throw unsupported("updateClob"); }
	public void updateDate(String a, Date b) throws SQLException { throw unsupported("updateDate"); }
	public void updateDate(int a, Date b) throws SQLException { throw unsupported("updateDate"); }
	public void updateDouble(String a, double b) throws SQLException { throw unsupported("updateDouble"); }
	public void updateDouble(int a, double b) throws SQLException { throw unsupported("updateDouble"); }
	public void updateFloat(String a, float b) throws SQLException { throw unsupported("updateFloat"); }
	public void updateFloat(int a, float b) throws SQLException { throw unsupported("updateFloat"); }
	public void updateInt(String a, int b) throws SQLException { throw unsupported("updateInt"); }
	public void updateInt(int a, int b) throws SQLException { throw unsupported("updateInt"); }
	public void updateLong(String a, long b) throws SQLException { throw unsupported("updateLong"); }
	public void updateLong(int a, long b) throws SQLException { throw unsupported("updateLong"); }
	public void updateNCharacterStream(String a, Reader b, long c) throws SQLException { throw unsupported("updateNCharacterStream"); }
	public void updateNCharacterStream(String a, Reader b) throws SQLException { throw unsupported("updateNCharacterStream"); }
	public void updateNCharacterStream(int a, Reader b, long c) throws SQLException { throw unsupported("updateNCharacterStream"); }
	public void updateNCharacterStream(int a, Reader b) throws SQLException { throw unsupported("updateNCharacterStream"); }
	public void updateNClob(String a, Reader b, long c) throws SQLException { throw unsupported("updateNClob"); }
	public void updateNClob(String a, Reader b) throws SQLException { throw unsupported("updateNClob"); }
	public void updateNClob(String a, NClob b) throws SQLException { throw unsupported("updateNClob"); }
	public void updateNClob(int a, Reader b, long c) throws SQLException { throw unsupported("updateNClob"); }
	public void updateNClob(int a, Reader b) throws SQLException { throw unsupported("updateNClob"); }
	public void updateNClob(int a, NClob b) throws SQLException { throw unsupported("updateNClob"); }
	public void updateNString(String a, String b) throws SQLException { throw unsupported("updateNString"); }
	public void updateNString(int a, String b) throws SQLException { throw unsupported("updateNString"); }
	public void updateNull(String a) throws SQLException { throw unsupported("updateNull"); }
	public void updateNull(int a) throws SQLException { throw unsupported("updateNull"); }
	public void updateObject(String a, Object b, int c) throws SQLException { throw unsupported("updateObject"); }
	public void updateObject(String a, Object b) throws SQLException { throw unsupported("updateObject"); }
	public void updateObject(int a, Object b, int c) throws SQLException { throw unsupported("updateObject"); }
	public void updateObject(int a, Object b) throws SQLException { throw unsupported("updateObject"); }
	public void updateRef(String a, Ref b) throws SQLException { throw unsupported("updateRef"); }
	public void updateRef(int a, Ref b) throws SQLException { throw unsupported("updateRef"); }
	public void updateRow() throws SQLException { throw unsupported("updateRow"); }
	public void updateRowId(String a, RowId b) throws SQLException { throw unsupported("updateRowId"); }
	public void updateRowId(int a, RowId b) throws SQLException { throw unsupported("updateRowId"); }
	public void updateSQLXML(String a, SQLXML b) throws SQLException { throw unsupported("updateSQLXML"); }
	public void updateSQLXML(int a, SQLXML b) throws SQLException { throw unsupported("updateSQLXML"); }
	public void updateShort(String a, short b) throws SQLException { throw unsupported("updateShort"); }
	public void updateShort(int a, short b) throws SQLException { throw unsupported("updateShort"); }
	public void updateString(String a, String b) throws SQLException { throw unsupported("updateString"); }
	public void updateString(int a, String b) throws SQLException { throw unsupported("updateString"); }
	public void updateTime(String a, Time b) throws SQLException { throw unsupported("updateTime"); }
	public void updateTime(int a, Time b) throws SQLException { throw unsupported("updateTime"); }
	public void updateTimestamp(String a, Timestamp b) throws SQLException { throw unsupported("updateTimestamp"); }
	public void updateTimestamp(int a, Timestamp b) throws SQLException { throw unsupported("updateTimestamp"); }
	public boolean wasNull() throws SQLException { throw unsupported("wasNull"); }
}
