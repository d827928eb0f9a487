/*
 * Computes calendar dates and converts maturities to years by generating SAS macro code, running
 * it in a workspace session and reading the result dataset back from WORK. computeIntervals and
 * normalizeMaturities each build macro text and an invocation that names a dataset with a random
 * suffix. They pass both to invokeMacro with a RowHandler that collects the first cell of every
 * row. invokeMacro gets the workspace from the Spring context, submits the code and pages through
 * the dataset. Its finally block then deletes that dataset and releases every service it opened,
 * so the two public methods share no state between calls.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.scenariorepo.util.Pair;
import com.ralnoro.risk.scenariorepo.util.SASWorkspaceHandler;
import com.ralnoro.risk.scenariorepo.util.SubmitSASHelper;
import com.ralnoro.svcs.resultsetviewing.types.CellType;
import com.ralnoro.svcs.resultsetviewing.types.ResultSetViewType;
import com.ralnoro.svcs.resultsetviewing.types.RowType;
import com.ralnoro.svcs.workspace.client.DataServiceInterface;
import com.ralnoro.svcs.workspace.client.DatasetServiceInterface;
import com.ralnoro.svcs.workspace.client.LanguageServiceInterface;
import com.ralnoro.svcs.workspace.client.LibrefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.DeleteMember;
import com.ralnoro.svcs.workspace.client.types.OpenDatasetType;
import com.ralnoro.svcs.workspace.client.types.UseLibref;
import com.ralnoro.text.SASDateTimeFormat;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntervalService extends BaseService {
	
	static final Log log = LogFactory.getLog(IntervalService.class);
	
	public enum Alignment { 
		S("SAME"),
		B("BEG", "BEGINNING"),
		M("MID", "MIDDLE"),
		E("END", "ENDING");
		
		private String[] synonyms;
		
		/**
		 * Matches case-insensitively against the constant name or any synonym, so "beginning" and
		 * "b" both give B; null, empty or unknown text gives null.
		 */
		public static Alignment fromString(String value) {
			if (StringUtils.isEmpty(value)) {
				return null;
			}
			String upValue = StringUtils.upperCase(value);
			for (Alignment al : values() ) {
				if (upValue.equals(al.name())) {
					return al;
				}
				for (String syn : al.synonyms) {
					if (upValue.equals(syn)) {
						return al;
					}
				}
			}
			return null;
		}
		Alignment(String... synonyms) {
			this.synonyms = synonyms;
		}
	}

	public List<Date> computeIntervals(Date startDate, String interval, Alignment alignment, List<Integer> horizons) throws Exception {
		String[] macroTxt = new String[] {
				"option mprint;",
				"%macro writeDates(outputDS=, startDate=, intervalName=, alignment=, intervals=);",
				"data &outputDS;",
				"%local count;",
				"%let count=1;",
				"%do %while (%scan(&intervals, &count) ne );",
				"  %let intervalValue=%scan(&intervals, &count);",
				"  dateNum=INTNX( &intervalName., &startDate., &intervalValue., &alignment. );",
				"  %let count=%eval(&count+1);",
				"  output;",
				"%end;",
				"run;",
				"%mend;"
		};
		
		List<Date> dates = new ArrayList<Date>();
		// A random five-digit suffix such as d8s04217 keeps concurrent calls from colliding in
		// WORK; invokeMacro deletes this dataset when it finishes.
		String uniqueDS = "d8s"+RandomStringUtils.randomNumeric(5);
		// Locale.US keeps the month abbreviation in English, so the date becomes a SAS date
		// literal such as '05MAR2021'D.
		DateFormat formatter = new SimpleDateFormat("ddMMMyyyy", Locale.US);
		// Horizons are joined with spaces, e.g. [1, 3, 12] becomes "1 3 12". The macro's %scan
		// loop writes one INTNX row per horizon in that order. The alignment enum appears by its
		// name, e.g. 'B'.
		String invocation = "%writeDates(outputDS=" + uniqueDS + ", startDate='" + formatter.format(startDate) + "'D, intervalName='" + interval + "', alignment='" + alignment + "', intervals=" + StringUtils.join(horizons, ' ') + ");";
		RowHandler handler = new RowHandler() {
			@Override
			public void handleRow(RowType row) {
				List<CellType> cells = row.getRowData().getCells();
				CellType cell = cells.get(0);
				String dateNum = cell.getContent();
				// An empty cell means INTNX produced no date for this interval, so the whole call
				// fails with the interval name in the message.
				if ( StringUtils.isEmpty(dateNum) ) { throw new LocalizedException("generic.interval.failed.fmt", new Object[] { interval }); }
				Double sasDate = Double.valueOf(dateNum);
				// The cell holds a SAS date number, which SASDateTimeFormat converts to epoch
				// milliseconds.
				dates.add( new Date(SASDateTimeFormat.SASDateToJavaDate(sasDate)));
			}
		};
		invokeMacro(macroTxt, invocation,uniqueDS,handler);
		// Dates come back in dataset row order, which follows the order of horizons.
		return dates;
	}
	
	
	/**
	 * Returns years per maturity in input order. YEAR units are copied as they are; others get a
	 * NaN placeholder, filled by one macro call per distinct unit.
	 */
	public List<Double> normalizeMaturities(List<Pair<Double,String>> matUnitPairs) throws Exception {
		String[] resolveMaturityTxt = new String[] {
				"option mprint;",
				"%macro convertMaturity(outputDS=, unit=, maturities=);",
				"data &outputDS;",
				"%local count;",
				"%let count=1;",
				"%do %while (%scan(&maturities, &count) ne );",
				"  %let maturity=%scan(&maturities, &count);",
				"  %local annualUnits;",
				"  %let annualUnits=INTCK(&unit., '1jan1970'd, '1jan1971'd, 'C');",
				"  resolved = &maturity / &annualUnits;",
				"  %let count=%eval(&count+1);",
				"  output;",
				"%end;",
				"run;",
				"%mend;"
		};
		
		List<Double> normalized = new ArrayList<Double>(matUnitPairs.size());
		Set<String> units = new HashSet<String>();
		for ( int idx = 0; idx < matUnitPairs.size(); idx++ ) {
			Pair<Double, String> pair = matUnitPairs.get(idx);
			String unit = pair.getSecond();
			// The YEAR test ignores case, but units are grouped and matched below with exact
			// equals, so "month" and "MONTH" run as separate calls.
			if ( "YEAR".equalsIgnoreCase(unit)) {
				normalized.add( pair.getFirst() );
			} else {
				normalized.add( Double.NaN );
				units.add( unit );
			}
		}
		for ( final String unit : units ) {
			// now we need to make one or more calls to the maturity normalization macro
			String uniqueDS = "mts"+RandomStringUtils.randomNumeric(5);
			List<Pair<Integer, Double>> valueMap = new ArrayList<Pair<Integer, Double>>();
			for ( int idx = 0; idx < matUnitPairs.size(); idx++) {
				Pair<Double, String> pair = matUnitPairs.get(idx);
				if ( unit.equals(pair.getSecond())) {
					valueMap.add(new Pair<Integer, Double>( idx, pair.getFirst()));
				}
			}
			StringBuilder maturities = new StringBuilder();
			String conj = "";
			for ( Pair<Integer, Double> entry : valueMap ) {
				// Maturities are sent through intValue, so 18.0 is sent as 18 and any fraction is
				// dropped.
				maturities.append(conj).append(entry.getSecond().intValue());
				conj = " ";
			}
			// The macro divides by INTCK of the unit over one calendar year; for MONTH that is 12,
			// so 18 becomes 1.5.
			String invocation = "%convertMaturity(outputDS="+uniqueDS+", unit='"+unit+"', maturities="+maturities+");";
			final String interval = unit;
			final List<Double> values = new ArrayList<Double>(valueMap.size());
			RowHandler handler = new RowHandler() {
				@Override
				public void handleRow(RowType row) {
					List<CellType> cells = row.getRowData().getCells();
					CellType cell = cells.get(0);
					String valueStr = cell.getContent();
					if ( StringUtils.isEmpty(valueStr) ) { throw new LocalizedException("generic.interval.failed.fmt", new Object[] { interval }); }
					values.add( Double.valueOf(valueStr) );
				}
			};
			invokeMacro(resolveMaturityTxt, invocation,uniqueDS,handler);
			// Each requested maturity must yield exactly one row; any other count fails the
			// conversion for this unit.
			if ( values.size() != valueMap.size() ) { throw new LocalizedException("generic.interval.failed.fmt", new Object[] { interval }); }
			// put the values back into return list
			for ( int idx = 0; idx < values.size(); idx++ ) {
				Pair<Integer, Double> pair = valueMap.get(idx);
				// Row order matches valueMap order, so each result goes back to the index its
				// maturity came from.
				normalized.set( pair.getFirst(), values.get(idx));
			}
		}
		return normalized;
	}
	
	interface RowHandler {
		public void handleRow(RowType row);
	}
	
	/**
	 * Macro definitions are submitted before the invocation in one batch. The named WORK dataset
	 * is then read from row 1, and every row is passed to the handler. Handler exceptions
	 * propagate after cleanup.
	 */
	private Exception invokeMacro(String[] macroTxt, String invocation, String dsName, RowHandler handler) throws Exception {
		SASWorkspaceHandler workspace = null;
		LanguageServiceInterface langSvc =  null;
		DatasetServiceInterface dataset = null;
		LibrefServiceInterface libref = null;
		DataServiceInterface dataService = null;
		try {
			workspace = (SASWorkspaceHandler)this.getApplicationContext().getBean("scenarioRepoWorkspaceHdlr");
			langSvc = workspace.getLanguageService();
			List<String> code = new ArrayList<String>();
			code.addAll(Arrays.asList(macroTxt));
			code.add(invocation);
			SubmitSASHelper sh = new SubmitSASHelper();
			sh.setLogger(log);
			sh.setWriteLogAtTrace(true);
			sh.submitSASCode(langSvc, code);
			
			// A failed submit rethrows the helper's exception before any dataset access, after
			// logging the SAS log at debug level.
			if ( sh.hasFailed() ) {
				Exception x = sh.getFailureException();
				log.error(x);
				log.debug(sh.getSASLog());
				throw x;
			}
			
			dataService = workspace.getDataService();
			
			UseLibref useLibref = new UseLibref();
			useLibref.setLibrefName("WORK");
			useLibref.setListeningForEvents(false);
			libref = dataService.useLibref(useLibref);
			
			OpenDatasetType openDataset = new OpenDatasetType();
			openDataset.setDatasetName(dsName);
			openDataset.setIsReadonly(true);
			openDataset.setIsSequential(false);
			dataset = libref.openDataset(openDataset);
			
			// viewAbsolute starts at the first row, and viewNext fetches further pages until the
			// view reports it is past the last row.
			ResultSetViewType view = dataset.viewAbsolute(BigInteger.valueOf(1));
			while ( !view.isAfterLast() ) {
				for ( RowType row : view.getRows() ) {
					handler.handleRow(row);
				}
				view = dataset.viewNext();
			}			
		} finally {
			// Cleanup runs from innermost to outermost resource. Each step swallows its own error
			// so that a cleanup failure cannot replace the exception that caused the exit.
			if ( dataset != null ) { try { dataset.destroy(); } catch ( Exception ignore ) {} }
			if ( libref != null ) {
				try { 
					DeleteMember deleteMember = new DeleteMember();
					deleteMember.setMemberName(dsName);
					libref.deleteMember(deleteMember);
				} catch ( Exception ignore ) {}
				try { 
					libref.destroy(); 
				} catch ( Exception ignore ) {}
			}
			if ( dataService != null ) { try { dataService.destroy(); } catch ( Exception ignore ) {} }
			if ( workspace != null ) { try { workspace.close(); } catch ( Exception ignore ) {} }
		}
		return null;
	}
}
