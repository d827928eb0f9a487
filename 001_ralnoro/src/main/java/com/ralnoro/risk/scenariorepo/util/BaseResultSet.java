/*
 * Implements every method of java.sql.ResultSet by throwing SQLFeatureNotSupportedException, whose
 * message is the method's own name; the class has no fields and no state. A subclass turns it into
 * a working result set one method at a time, and any method it leaves alone fails at once instead
 * of returning a default such as false, 0 or null. Because SQLFeatureNotSupportedException extends
 * SQLException, callers that already catch SQLException see these failures without extra handlers.
 * Overloads that take a column label and those that take a 1-based column index throw the same
 * message, so the message names the method but not the overload.
 */
package com.ralnoro.risk.scenariorepo.util;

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
 * A result set that supports nothing: each method throws SQLFeatureNotSupportedException.
 * Readers that deliver no rows through JDBC return one; others extend it and override what they
 * support.
 */
public class BaseResultSet implements ResultSet {
    /**
     * Cursor positioning methods (absolute, relative, first, last, beforeFirst and afterLast) all
     * throw, so a subclass that only moves forward with next() need not implement any of them.
     */
    public boolean absolute(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("absolute");
    }
    public void afterLast() throws SQLException {
        throw new SQLFeatureNotSupportedException("afterLast");
    }
    public void beforeFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException("beforeFirst");
    }
    /**
     * The calls for updatable result sets (cancelRowUpdates, deleteRow, insertRow, updateRow,
     * refreshRow, moveToInsertRow and moveToCurrentRow) all throw, which leaves every instance
     * read-only unless a subclass overrides them.
     */
    public void cancelRowUpdates() throws SQLException {
        throw new SQLFeatureNotSupportedException("cancelRowUpdates");
    }
    /**
     * Warnings are not tracked here; clearWarnings and getWarnings both throw rather than acting
     * on an empty warning chain.
     */
    public void clearWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException("clearWarnings");
    }
    /**
     * close throws as well, so code that closes every result set it receives, including a
     * try-with-resources block, gets an SQLException here unless the subclass overrides close.
     */
    public void close() throws SQLException {
        throw new SQLFeatureNotSupportedException("close");
    }
    public void deleteRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("deleteRow");
    }
    /**
     * In JDBC this maps a label to a 1-based index. With no columns defined here it throws, so
     * label-based getters in a subclass cannot route through it unless it is overridden too.
     */
    public int findColumn(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("findColumn");
    }
    /**
     * In JDBC, moving to the first row needs a scrollable cursor; this class keeps no cursor at
     * all, so the call throws.
     */
    public boolean first() throws SQLException {
        throw new SQLFeatureNotSupportedException("first");
    }
    /**
     * Each getter comes in two forms, by column label (String) and by 1-based column index (int);
     * a subclass that overrides one form leaves the other throwing.
     */
    public Array getArray(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getArray");
    }
    public Array getArray(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getArray");
    }
    public InputStream getAsciiStream(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getAsciiStream");
    }
    public InputStream getAsciiStream(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getAsciiStream");
    }
    /**
     * The two getBigDecimal forms with a scale argument are the variants JDBC deprecates, which
     * round to that many decimal places; here they throw like the rest.
     */
    public BigDecimal getBigDecimal(String a0, int a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }
    public BigDecimal getBigDecimal(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }
    public BigDecimal getBigDecimal(int a0, int a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }
    public BigDecimal getBigDecimal(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }
    /**
     * Stream getters (ASCII, binary, character and national character) all throw, so no column
     * here can be read as a stream.
     */
    public InputStream getBinaryStream(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBinaryStream");
    }
    public InputStream getBinaryStream(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBinaryStream");
    }
    public Blob getBlob(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBlob");
    }
    public Blob getBlob(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBlob");
    }
    /**
     * Primitive getters throw instead of returning false or 0, so a caller can never mistake an
     * unsupported column for a real false or zero value.
     */
    public boolean getBoolean(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBoolean");
    }
    public boolean getBoolean(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBoolean");
    }
    public byte getByte(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getByte");
    }
    public byte getByte(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getByte");
    }
    /**
     * Raw byte arrays are not served either; both getBytes forms throw, as getBlob does.
     */
    public byte[] getBytes(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBytes");
    }
    public byte[] getBytes(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBytes");
    }
    public Reader getCharacterStream(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getCharacterStream");
    }
    public Reader getCharacterStream(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getCharacterStream");
    }
    public Clob getClob(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getClob");
    }
    public Clob getClob(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getClob");
    }
    /**
     * Result-set properties (concurrency, type, holdability, fetch direction and fetch size) are
     * not reported; each throws rather than returning a JDBC constant such as CONCUR_READ_ONLY.
     */
    public int getConcurrency() throws SQLException {
        throw new SQLFeatureNotSupportedException("getConcurrency");
    }
    /**
     * No named cursor exists, and this throws like the other property reads.
     */
    public String getCursorName() throws SQLException {
        throw new SQLFeatureNotSupportedException("getCursorName");
    }
    /**
     * In JDBC, date, time and timestamp getters that take a Calendar use it to build the value in
     * that calendar's time zone; here all four forms of each getter throw.
     */
    public Date getDate(String a0, Calendar a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDate");
    }
    public Date getDate(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDate");
    }
    public Date getDate(int a0, Calendar a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDate");
    }
    public Date getDate(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDate");
    }
    public double getDouble(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDouble");
    }
    public double getDouble(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDouble");
    }
    public int getFetchDirection() throws SQLException {
        throw new SQLFeatureNotSupportedException("getFetchDirection");
    }
    public int getFetchSize() throws SQLException {
        throw new SQLFeatureNotSupportedException("getFetchSize");
    }
    public float getFloat(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getFloat");
    }
    public float getFloat(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getFloat");
    }
    public int getHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException("getHoldability");
    }
    /**
     * Example: a subclass that overrides getInt(int) but not getInt(String) serves rs.getInt(1)
     * but still throws for rs.getInt("ID"), with the message getInt.
     */
    public int getInt(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getInt");
    }
    public int getInt(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getInt");
    }
    public long getLong(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getLong");
    }
    public long getLong(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getLong");
    }
    /**
     * In JDBC, column count, names and types come from here, so a tool that inspects metadata
     * before reading fails at this call for any instance that does not override it.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        throw new SQLFeatureNotSupportedException("getMetaData");
    }
    /**
     * The N-prefixed methods are the national character set variants; they throw like their plain
     * counterparts.
     */
    public Reader getNCharacterStream(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNCharacterStream");
    }
    public Reader getNCharacterStream(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNCharacterStream");
    }
    public NClob getNClob(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNClob");
    }
    public NClob getNClob(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNClob");
    }
    public String getNString(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNString");
    }
    public String getNString(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNString");
    }
    /**
     * The getObject forms that take a Class convert to the requested type, and the forms that take
     * a Map look up SQL user-defined types; all six overloads throw.
     */
    public <T> T getObject(String a0, Class<T> a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }
    public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }
    public Object getObject(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }
    public <T> T getObject(int a0, Class<T> a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }
    public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }
    /**
     * In JDBC, the plain getObject forms return the column's default Java mapping; here they
     * throw, so a generic row copier fails on the first column it reads.
     */
    public Object getObject(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }
    /**
     * SQL REF, ROWID and SQLXML values are not provided; their getters and updaters all throw.
     */
    public Ref getRef(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRef");
    }
    public Ref getRef(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRef");
    }
    /**
     * JDBC row numbers are 1-based, with 0 meaning no current row; no row is tracked here, so this
     * throws.
     */
    public int getRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("getRow");
    }
    public RowId getRowId(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRowId");
    }
    public RowId getRowId(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRowId");
    }
    public SQLXML getSQLXML(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML");
    }
    public SQLXML getSQLXML(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML");
    }
    public short getShort(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getShort");
    }
    public short getShort(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getShort");
    }
    /**
     * No Statement stands behind these rows, yet this throws rather than returning null, which
     * JDBC allows for result sets not produced by a statement.
     */
    public Statement getStatement() throws SQLException {
        throw new SQLFeatureNotSupportedException("getStatement");
    }
    /**
     * This is the most common getter; a subclass that delivers text columns needs to override both
     * forms, or label-based calls still throw.
     */
    public String getString(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getString");
    }
    public String getString(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getString");
    }
    public Time getTime(String a0, Calendar a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }
    public Time getTime(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }
    public Time getTime(int a0, Calendar a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }
    public Time getTime(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }
    public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }
    public Timestamp getTimestamp(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }
    public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }
    public Timestamp getTimestamp(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }
    /**
     * Throws instead of reporting TYPE_FORWARD_ONLY or a scrollable type, so callers cannot probe
     * whether scrolling would work.
     */
    public int getType() throws SQLException {
        throw new SQLFeatureNotSupportedException("getType");
    }
    /**
     * Both getURL forms, which read DATALINK columns as URLs in JDBC, throw.
     */
    public URL getURL(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getURL");
    }
    public URL getURL(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getURL");
    }
    /**
     * JDBC deprecates this getter; here it throws like the other stream getters.
     */
    public InputStream getUnicodeStream(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getUnicodeStream");
    }
    public InputStream getUnicodeStream(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getUnicodeStream");
    }
    /**
     * JDBC returns null here when no warnings exist; this throws instead, even when nothing has
     * gone wrong.
     */
    public SQLWarning getWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException("getWarnings");
    }
    public void insertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("insertRow");
    }
    /**
     * Position queries (isBeforeFirst, isAfterLast, isFirst and isLast) throw, so a loop in a
     * subclass that overrides only next() must rely on next() alone.
     */
    public boolean isAfterLast() throws SQLException {
        throw new SQLFeatureNotSupportedException("isAfterLast");
    }
    public boolean isBeforeFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException("isBeforeFirst");
    }
    /**
     * isClosed throws too, so a caller cannot check the state before calling close; overriding
     * close and isClosed together keeps them consistent.
     */
    public boolean isClosed() throws SQLException {
        throw new SQLFeatureNotSupportedException("isClosed");
    }
    public boolean isFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException("isFirst");
    }
    public boolean isLast() throws SQLException {
        throw new SQLFeatureNotSupportedException("isLast");
    }
    /**
     * Both Wrapper methods throw, so this object can neither be unwrapped to another type nor
     * asked whether it wraps one.
     */
    public boolean isWrapperFor(Class<?> a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("isWrapperFor");
    }
    public boolean last() throws SQLException {
        throw new SQLFeatureNotSupportedException("last");
    }
    public void moveToCurrentRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("moveToCurrentRow");
    }
    public void moveToInsertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("moveToInsertRow");
    }
    /**
     * This is the central cursor step. A subclass that delivers rows overrides it to return true
     * for each row and false after the last; left as it is, the first call throws instead of
     * reporting an empty set.
     */
    public boolean next() throws SQLException {
        throw new SQLFeatureNotSupportedException("next");
    }
    public boolean previous() throws SQLException {
        throw new SQLFeatureNotSupportedException("previous");
    }
    public void refreshRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("refreshRow");
    }
    /**
     * In JDBC, relative(n) moves n rows from the current one; no rows are tracked here, so both
     * relative and previous throw.
     */
    public boolean relative(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("relative");
    }
    /**
     * In JDBC, rowDeleted, rowInserted and rowUpdated report whether changes are visible; here all
     * three throw.
     */
    public boolean rowDeleted() throws SQLException {
        throw new SQLFeatureNotSupportedException("rowDeleted");
    }
    public boolean rowInserted() throws SQLException {
        throw new SQLFeatureNotSupportedException("rowInserted");
    }
    public boolean rowUpdated() throws SQLException {
        throw new SQLFeatureNotSupportedException("rowUpdated");
    }
    /**
     * Fetch hints are rejected rather than ignored: JDBC lets a driver treat them as hints, but
     * here setting either the direction or the size throws.
     */
    public void setFetchDirection(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setFetchDirection");
    }
    public void setFetchSize(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setFetchSize");
    }
    public <T> T unwrap(Class<T> a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("unwrap");
    }
    /**
     * Every update method throws, by label and by index, so no column value can be changed through
     * this result set and nothing is buffered for a later updateRow.
     */
    public void updateArray(String a0, Array a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateArray");
    }
    public void updateArray(int a0, Array a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateArray");
    }
    /**
     * Stream updaters come with an int length, a long length and no length; every form throws.
     */
    public void updateAsciiStream(String a0, InputStream a1, int a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }
    public void updateAsciiStream(String a0, InputStream a1, long a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }
    public void updateAsciiStream(String a0, InputStream a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }
    public void updateAsciiStream(int a0, InputStream a1, int a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }
    public void updateAsciiStream(int a0, InputStream a1, long a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }
    public void updateAsciiStream(int a0, InputStream a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }
    public void updateBigDecimal(String a0, BigDecimal a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBigDecimal");
    }
    public void updateBigDecimal(int a0, BigDecimal a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBigDecimal");
    }
    public void updateBinaryStream(String a0, InputStream a1, int a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }
    public void updateBinaryStream(String a0, InputStream a1, long a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }
    public void updateBinaryStream(String a0, InputStream a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }
    public void updateBinaryStream(int a0, InputStream a1, int a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }
    public void updateBinaryStream(int a0, InputStream a1, long a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }
    public void updateBinaryStream(int a0, InputStream a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }
    /**
     * LOB updaters accept a stream with or without a length, or a LOB object; each form throws.
     */
    public void updateBlob(String a0, InputStream a1, long a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }
    public void updateBlob(String a0, InputStream a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }
    public void updateBlob(String a0, Blob a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }
    public void updateBlob(int a0, InputStream a1, long a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }
    public void updateBlob(int a0, InputStream a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }
    public void updateBlob(int a0, Blob a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }
    public void updateBoolean(String a0, boolean a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBoolean");
    }
    public void updateBoolean(int a0, boolean a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBoolean");
    }
    public void updateByte(String a0, byte a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateByte");
    }
    public void updateByte(int a0, byte a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateByte");
    }
    public void updateBytes(String a0, byte[] a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBytes");
    }
    public void updateBytes(int a0, byte[] a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBytes");
    }
    public void updateCharacterStream(String a0, Reader a1, int a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }
    public void updateCharacterStream(String a0, Reader a1, long a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }
    public void updateCharacterStream(String a0, Reader a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }
    public void updateCharacterStream(int a0, Reader a1, int a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }
    public void updateCharacterStream(int a0, Reader a1, long a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }
    public void updateCharacterStream(int a0, Reader a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }
    public void updateClob(String a0, Reader a1, long a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }
    public void updateClob(String a0, Reader a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }
    public void updateClob(String a0, Clob a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }
    public void updateClob(int a0, Reader a1, long a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }
    public void updateClob(int a0, Reader a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }
    public void updateClob(int a0, Clob a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }
    public void updateDate(String a0, Date a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateDate");
    }
    public void updateDate(int a0, Date a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateDate");
    }
    public void updateDouble(String a0, double a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateDouble");
    }
    public void updateDouble(int a0, double a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateDouble");
    }
    public void updateFloat(String a0, float a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateFloat");
    }
    public void updateFloat(int a0, float a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateFloat");
    }
    /**
     * Primitive updaters never store their value, since each throws before it uses its arguments.
     */
    public void updateInt(String a0, int a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateInt");
    }
    public void updateInt(int a0, int a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateInt");
    }
    public void updateLong(String a0, long a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateLong");
    }
    public void updateLong(int a0, long a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateLong");
    }
    public void updateNCharacterStream(String a0, Reader a1, long a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }
    public void updateNCharacterStream(String a0, Reader a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }
    public void updateNCharacterStream(int a0, Reader a1, long a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }
    public void updateNCharacterStream(int a0, Reader a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }
    public void updateNClob(String a0, Reader a1, long a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }
    public void updateNClob(String a0, Reader a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }
    public void updateNClob(String a0, NClob a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }
    public void updateNClob(int a0, Reader a1, long a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }
    public void updateNClob(int a0, Reader a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }
    public void updateNClob(int a0, NClob a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }
    public void updateNString(String a0, String a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNString");
    }
    public void updateNString(int a0, String a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNString");
    }
    /**
     * Setting a column to SQL NULL throws too, like any other update.
     */
    public void updateNull(String a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNull");
    }
    public void updateNull(int a0) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNull");
    }
    /**
     * In JDBC, the int third argument gives the scale or length for numeric and stream values;
     * here it is never looked at.
     */
    public void updateObject(String a0, Object a1, int a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateObject");
    }
    public void updateObject(String a0, Object a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateObject");
    }
    public void updateObject(int a0, Object a1, int a2) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateObject");
    }
    public void updateObject(int a0, Object a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateObject");
    }
    public void updateRef(String a0, Ref a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRef");
    }
    public void updateRef(int a0, Ref a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRef");
    }
    /**
     * In JDBC this writes buffered column updates back to the source; every update method here
     * throws, so nothing is ever buffered, and this throws as well.
     */
    public void updateRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRow");
    }
    public void updateRowId(String a0, RowId a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRowId");
    }
    public void updateRowId(int a0, RowId a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRowId");
    }
    public void updateSQLXML(String a0, SQLXML a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateSQLXML");
    }
    public void updateSQLXML(int a0, SQLXML a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateSQLXML");
    }
    public void updateShort(String a0, short a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateShort");
    }
    public void updateShort(int a0, short a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateShort");
    }
    /**
     * Passing null, an empty string or any other value makes no difference, because the argument
     * is never read.
     */
    public void updateString(String a0, String a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateString");
    }
    public void updateString(int a0, String a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateString");
    }
    public void updateTime(String a0, Time a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateTime");
    }
    public void updateTime(int a0, Time a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateTime");
    }
    public void updateTimestamp(String a0, Timestamp a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateTimestamp");
    }
    public void updateTimestamp(int a0, Timestamp a1) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateTimestamp");
    }
    /**
     * In JDBC this reports whether the last column read was SQL NULL. A subclass that overrides
     * getters needs this too, because callers check it after primitive reads that return 0 or
     * false for NULL.
     */
    public boolean wasNull() throws SQLException {
        throw new SQLFeatureNotSupportedException("wasNull");
    }
}
