/*
 * Writes a data connection's rows as CSV to a PrintWriter. The output starts with a header line
 * listing the columns, taken from the connection's query options or, if none are given, from all
 * columns in the table metadata. It then reads every page the connection reports and writes one
 * line per row. Date and datetime cells are rewritten as ISO text, NaN numbers become empty, and
 * strings that need it are quoted.
 */
package com.ralnoro.risk.common.data;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.util.Objects;
import com.ralnoro.text.SASDateTimeFormat;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CsvDataExporter implements DataExporter<PrintWriter>{

	private final static String ISO_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private final static String ISO_DATE_FORMAT = "yyyy-MM-dd";

	private final static String DT= "DT";
	private final static String D= "D";
	private final static String N= "N";

	private final static String EMPTY= "";
	private final static String COMMA= ",";
	private final static String DOUBLE_BACKSLASH= "\"\"";
	private final static String BACKSLASH= "\"";
	
	/**
	 * Matches a string holding a double quote, comma, carriage return or line feed anywhere; (?s)
	 * lets the dot cross line breaks, so multi-line text still matches.
	 */
	private final static String COMMA_OR_QUOTES_REGEX= "(?s).*(\"|,|\r|\n).*";

	private final static String DATE_FORMAT= "DATE.";
	private final static String DATETIME_FORMAT= "DATETIME.";
	
	protected boolean isDate( String type, String format ){
		// && binds tighter than ||, so this is true for type "D", or for type "N" with a format
		// exactly "DATE.".
		return D.equals( type ) || N.equals( type ) && format!=null && format.equals( DATE_FORMAT );
	}
	
	protected boolean isDateTime( String type, String format ){
		// True for type "DT", or for type "N" whose format begins with "DATETIME.", such as
		// "DATETIME20.".
		return DT.equals( type ) || N.equals( type ) && format!=null && format.startsWith( DATETIME_FORMAT );
	}
	
	public void export( RiskSession session, DataConnection connection, PrintWriter out ) throws Exception{
		QueryOptions options= connection.getQueryOptions();
		
		List<ColumnMetadata> cmeta= connection.getMetadata().getColumns();
		// Lets requested column names be looked up by exact name.
		Map<String,ColumnMetadata> cmMap= new HashMap<String,ColumnMetadata>();
		for( ColumnMetadata cm: cmeta ){
			cmMap.put( cm.getName(), cm );
		}
		
		String columns= null;
		
		if( options!=null ){
			columns= options.getColumns();
		}
		
		if( Objects.nullOrBlank(columns) ){
			StringBuffer buf= new StringBuffer();
			for( ColumnMetadata column: cmeta ){
				String columnName= column.getName();
				buf.append( columnName ).append( COMMA );
			}			
			
			// Drops the trailing comma left by the loop, so "A,B," becomes "A,B".
			if( buf.length() > 1 ){
				buf.setLength( buf.length()-1 );
			}			
			
			columns= buf.toString();
		}		

		String[] columnsArray= columns.split( "," );
		// Metadata is rebuilt in the order of the requested names, so cells are matched to columns
		// by position. Cell 0 of each row uses the first listed column.
		cmeta= new ArrayList<ColumnMetadata>( columnsArray.length );
		
		for (String column : columnsArray) {			
			ColumnMetadata cm= cmMap.get(column);
			cmeta.add(cm);
		}
		
		out.println( columns );
		
		int numPages= connection.getCurrentPageCount();
		for( int pageNo=0; pageNo < numPages; pageNo++ ){
			List<Object[]> data= connection.readPage( pageNo );
			for( Object[] row: data ){
				StringBuffer buf= new StringBuffer();
				int colIx= 0;
				for( Object cell: row ){
					ColumnMetadata cm= cmeta.get( colIx );					
					String type= cm.getType();
					String format= cm.getFormat();

					// Date and datetime values are expected to arrive as Double; the long result
					// is formatted by DateFormat as epoch milliseconds.
					if( isDate( type, format ) ){
						Double d= (Double)cell;
						if( d.isNaN() ){
							cell= EMPTY;
						} else {
							long dt= SASDateTimeFormat.SASDateToJavaDate( d );
							DateFormat df= new SimpleDateFormat( ISO_DATE_FORMAT );
							cell= df.format( dt );
						}
					} else if( isDateTime( type, format ) ){
						Double d= (Double)cell;
						if( d.isNaN() ){
							cell= EMPTY;
						} else {
							long dt= SASDateTimeFormat.SASDateTimeToJavaDate( d );
							DateFormat df= new SimpleDateFormat( ISO_DATETIME_FORMAT );
							cell= df.format( dt );							
						}
					} else if( cell instanceof String ){
						String s= (String)cell;
						// Quotes are doubled and the whole value wrapped in quotes. For example,
						// the text say "hi" becomes "say ""hi""".
						if( s.matches(COMMA_OR_QUOTES_REGEX) ){
							s= s.replace( BACKSLASH, DOUBLE_BACKSLASH );
							s= BACKSLASH + s + BACKSLASH;
							cell= s;
						}						
					} else if( cell instanceof Double ){
						// Numeric missing values arrive as NaN and are written as an empty field.
						Double d= (Double)cell;
						if( d.isNaN() ){
							cell= EMPTY;
						} 						
					}
					buf.append( cell ).append( COMMA );
					colIx++;
				}

				if( buf.length() > 1 ){
					buf.setLength( buf.length()-1 );
				}								
				out.println( buf.toString() );
			}
		}
		out.flush();
	}
	
}
