package com.ralnoro.stress.rest.services.dimension;

import com.ralnoro.stress.config.bean.Dimension.DimensionType;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.HierarchyLineItem.AggregationType;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.engine.ExpressionCalculator;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.jdbc.FileLoader.FileResultSet;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.rest.services.AccessControlService;
import com.ralnoro.stress.rest.services.HierarchyService;
import com.ralnoro.stress.rest.services.SheetService;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public abstract class BaseValidator<T extends DimensionMember > {
	
	private static final Log log = LogFactory.getLog(HierarchyService.class);

	public static final String LI_KEY = "li_key";
	public static final String CONTRA = "contra";
	public static final String AGGREGATION = "aggregation";
	public static final String FORMAT = "format";
	public static final String FORMULA = "formula";
	public static final String FORMULA_CD = "formula_cd";
	public static final String LEI_TXT = "lei_txt";
	public static final String COUNTRY_CD = "country_cd";
	public static final String PERIOD_DATE = "period_date";
	public static final String PERIOD_TYPE = "period_type";
	public static final String WORKGROUPS = "workgroups";
	public static final String LEVEL_NUM = "level_num";
	
	private static final int MAX_LIKEY_LENGTH = 32;
	private static final int MAX_LEVEL_MEMBER_NAME_LENGTH = 1024;
	
	private static String liKeyNameRegex = "^[A-Za-z0-9_]+$";
	private static Pattern liKeyNamePattern = Pattern.compile(liKeyNameRegex);
	
	protected final JdbcTemplate jdbcTemplate;
	
	public BaseValidator(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
	
	abstract protected T createItem();
	abstract protected void updateHierarchyLevels(int maxLevelNum, FileResultSet rs, Collection<String> fixedHeaders);
	
	/**
	 * Validates every row of an imported file and builds the members. All errors are collected,
	 * and if any are found, one StressValidationException is thrown that carries all of them;
	 * otherwise the items are returned in file order.
	 */
	public List<T> validate(int dimKey, DimensionType code, boolean sharedLevels, FileLoader.FileResultSet rs) throws StressValidationException {
		
		Collection<String> FIXED_HEADERS = new ArrayList<String>();
		int maxLevelNum = 0;
		List<T> items = new ArrayList<T>();
		
		List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();	// store all messages (errors) here
		
		// for headers, we trim and make them lower case for the purposes of checking.
		// this helps with people importing from elsewhere
		List<String> HEADERS = new ArrayList<String>();
		for (String header : rs.getHeaders()) {
			header = header.toLowerCase().trim();
			if (header.isEmpty()) {
				errors.add(new I18NMessage("services.general.import.validation.header.empty.cell"));
				/**
				 * In case of an empty column header we continue processing and assume the current
				 * column (header) shouldn't exist in the set of all known headers.
				 * We simply don't add it to the HEADERS list which is our set of all knowns.
				 */
			} else {
				HEADERS.add(header);
			}
		}
		
		// do header validation
		if (!HEADERS.contains(LI_KEY)) {
			errors.add(new I18NMessage("services.general.import.validation.header.likey.missing"));
		}
		else {
			FIXED_HEADERS.add(LI_KEY);
		}
		
		// entity only
		if (code == DimensionType.ENTITY) {
			if (HEADERS.contains(LEI_TXT))
				FIXED_HEADERS.add(LEI_TXT.toLowerCase());
			
			if (HEADERS.contains(COUNTRY_CD)) {
				FIXED_HEADERS.add(COUNTRY_CD.toLowerCase());
			}
		}
		
		boolean period_date_found = HEADERS.contains(PERIOD_DATE);
		boolean period_type_found = HEADERS.contains(PERIOD_TYPE);
		
		// time only
		if ((period_date_found != period_type_found)) {
			errors.add(new I18NMessage("services.general.import.validation.header.period.combo"));
		}
		else if (period_date_found) {
			if (code != DimensionType.TIME) {
				errors.add(new I18NMessage("services.general.import.validation.header.time.period.date.not.for.time.fmt.txt"));
			} else {
				FIXED_HEADERS.add(PERIOD_DATE);
				FIXED_HEADERS.add(PERIOD_TYPE);
			}
		}
		else if (code == DimensionType.TIME) {
			errors.add(new I18NMessage("services.general.import.validation.header.date.type.missing"));
		}
		
		for ( String header : new String[] { CONTRA, AGGREGATION, FORMAT, FORMULA, FORMULA_CD, WORKGROUPS, LEVEL_NUM } ) {
			if (HEADERS.contains(header)) {
				FIXED_HEADERS.add(header);
			}
		}
		
		/*
		 * at least all the fixed headers found plus one level
		 */
		int MIN_NUM_HEADERS = FIXED_HEADERS.size() + 1;
		// This compares the raw header count, empty headers included, against the fixed headers
		// that were found plus at least one level column.
		if ( rs.getHeaders().length < MIN_NUM_HEADERS ) {
			errors.add(new I18NMessage("services.general.import.validation.header.row.wrong.size.fmt.txt", 
					new Object[]{MIN_NUM_HEADERS}));
		}
		
		// what's left over is for the level headers
		List<String> LEVEL_HEADERS = new ArrayList<String>();
		Collection<String> levelHeaderErr = new HashSet<String>();
		// we can use this to find the original header string the user used from the import (useful for display in the error messages)
		for ( String header : rs.getHeaders() ) {
			String headerKey = header.toLowerCase().trim();
			if (!headerKey.isEmpty() && !FIXED_HEADERS.contains(headerKey)) {
				// Header names are compared in lower case. Each repeated level header is reported
				// once, however many times it appears, and the repeats are not added to the level
				// list.
				if (LEVEL_HEADERS.contains(headerKey) && !levelHeaderErr.contains(headerKey)) {
					errors.add( new I18NMessage("services.general.import.validation.header.row.not.unique.fmt.txt", new Object[]{header}));
					levelHeaderErr.add(headerKey);
				}
				else
					LEVEL_HEADERS.add(headerKey);
			}
		}
		
		// keep track of all likeys that we've seen so far
		List<String> liKeysInThisHierarchy = new ArrayList<String>();
		List<String> liKeysInThisHierarchyUpper = new ArrayList<String>();		// upper cased version
		
		// need to know all the likeys that exist in the other dimensions
		String likeysNotInDimSql = "select li_key from dimension_member where not dimension_definition_sk = ?";
		List<String> liKeysInOtherDims = jdbcTemplate.queryForList(likeysNotInDimSql,
				new Object[]{dimKey}, String.class);
		
		// also keep a list of uppercase versions of these
		List<String> liKeysInOtherDimsUpper = new ArrayList<String>();
		for (String liKey : liKeysInOtherDims)
			liKeysInOtherDimsUpper.add(liKey.toUpperCase());
		
		// likeys already in this dimension (re-import)
		String likeysInDimSql = "select li_key from dimension_member where dimension_definition_sk = ?";
		List<String> liKeysAlreadyInDimension = jdbcTemplate.queryForList(likeysInDimSql,
				new Object[]{dimKey}, String.class);

		List<String> liKeysAlreadyInDimensionUpper = new ArrayList<String>();
		for (String liKey : liKeysAlreadyInDimension)
			liKeysAlreadyInDimensionUpper.add(liKey.toUpperCase());
		
		Map<String, List<String>> formulaToReferencedLiKeys = new LinkedHashMap<String, List<String>>();
		ExpressionCalculator calculator = new ExpressionCalculator();	// just use a single instance for the duration of this import
		
		List<List<String>> existingLevelList = new ArrayList<List<String>>();
		// parent li_key per depth, used to find the parent of the current line item
		List<String> parentLiKeys = new ArrayList<String>();
		// Index 0 holds null as the parent for level 1 items, which have no parent.
		parentLiKeys.add(null);	// we can inject a fake sentinel value here because it can't ever be touched - the minimum level is 1
		int parentLiKeysIdx = 0;
		int lastLevelNum = 1;
		T lastLineItem = null;

		// lineItemOrder increases only for items that are kept, so it numbers the stored items 1,
		// 2, 3 and so on, without gaps.
		int lineItemOrder = 1;	// order MUST start from 1
		
		// get the workgroups that the user who did the import is allowed to see... we only allow this user to be able to set the user specified lineitem workgroups that s/he is allowed to see...
		Collection<String> userWorkgroups = AccessControlService.accessControlService.getUserWorkgroupsWithoutPublic();
		
		// An empty file is reported, but the validation still continues so the header errors are
		// collected too.
		if (rs.getNumDataRows() == 0) {
			errors.add(new I18NMessage("services.general.import.validation.no.data.rows.txt"));
		}
		
		TimePeriodFinder tpFinder = new TimePeriodFinder();
		
		// parse all the data
		while (rs.next()) {
			if (rs.isEmptyOrNull()) {
				log.debug("Row " + rs.getCurrentLineNumber() + " is completely empty - skipping row");
				continue;
			}
			
			// A short or overlong row stops parsing, so the rows after it are not checked at all.
			if (rs.getColumnCount() < MIN_NUM_HEADERS) {
				errors.add(new I18NMessage("services.general.import.validation.not.enough.columns.fmt.txt", 
						new Object[]{rs.getCurrentLineNumber()}));
				break;
			}
			else if (rs.getColumnCount() > rs.getHeaders().length) {
				errors.add(new I18NMessage("services.general.import.validation.too.many.columns.fmt.txt", 
						new Object[]{rs.getCurrentLineNumber()}));
				break;
			}
			
			
			// check for level1 being empty
			String level1 = rs.getString(LEVEL_HEADERS.get(0));
			if (level1 == null || level1.trim().equals("")) {
				errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.need.at.least.one.level.fmt.txt", 
						new Object[]{rs.getCurrentLineNumber()}));
			}
			
			int contra = rs.getInt(CONTRA);
			if (rs.wasNull()) {
				log.debug("Row " + rs.getCurrentLineNumber() + " has empty field for " + CONTRA + ", assuming value of 0");
				contra = 0;		// i use 0 since if i use a boolean 0 = false, 1 = true
			} else if ( rs.wasError() || (contra != 0 && contra != 1) ) {
				errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.invalid.contra.value.fmt.txt", 
						new Object[]{rs.getCurrentLineNumber(), contra}));
			}
			
			int aggregationCode = rs.getInt(AGGREGATION);
			AggregationType aggregationType = AggregationType.valueOfCode(aggregationCode);
			// valueOfCode runs before the null check, so the empty-cell default must replace
			// whatever it returned; TIME members default to None and all others to Aggregate.
			if (rs.wasNull()) {
				if (code == DimensionType.TIME)
					aggregationType = AggregationType.None;
				else
					aggregationType = AggregationType.Aggregate;
				log.debug("Row " + rs.getCurrentLineNumber() + " has empty field for " + AGGREGATION + ", assuming value of " + 
						aggregationType.toString() + " (" + aggregationType.getCode() + ")");
			} else if ( rs.wasError() || aggregationType == null ) {
				errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.invalid.aggregation.value.fmt.txt", 
						new Object[]{rs.getCurrentLineNumber(), aggregationCode}));
			} else {
				if ( aggregationType == AggregationType.Balance && code != DimensionType.ACCOUNT) {
					errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.agg.account.only.fmt.txt", 
							new Object[]{rs.getCurrentLineNumber(), aggregationCode}));
				}
			}
			
			boolean isLiKeyError = false;
			String liKey = rs.getString(LI_KEY);
			if (liKey == null || liKey.isEmpty()) {
				errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.missing.li_key.fmt.txt", 
						new Object[]{rs.getCurrentLineNumber()}));
				isLiKeyError = true;
			} else {
				
				// we need to check against the set of likeys from other hierarchies
				// as well as this one...
				// also each likey needs to be unique
				if (liKeysInOtherDimsUpper.contains(liKey.toUpperCase()) ||
						liKeysInThisHierarchyUpper.contains(liKey.toUpperCase())) {
					
					// get the likey that's actually in the db so we can show that in the error message
					String existingCaseLiKey = getExistingCaseDimensionMemberLiKey(liKey);
					
					isLiKeyError = true;
					if (liKey.equals(existingCaseLiKey))
						errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.duplicate.li_key.fmt.txt", 
								new Object[]{rs.getCurrentLineNumber(), liKey}));
					else
						errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.duplicate.li_key.diff.case.fmt.txt", 
								new Object[]{rs.getCurrentLineNumber(), liKey, existingCaseLiKey}));
				} else {
					
					// a liKey already in this dimension may be imported again,
					// but only with the same case
					if (liKeysAlreadyInDimensionUpper.contains(liKey.toUpperCase())) {
						// The lookup searches every dimension, so when several members differ only
						// in case, queryForObject may return more than one row.
						String existingCaseLiKey = getExistingCaseDimensionMemberLiKey(liKey);
						if (!liKey.equals(existingCaseLiKey)) {
							isLiKeyError = true;
							errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.duplicate.li_key.diff.case.fmt.txt", 
									new Object[]{rs.getCurrentLineNumber(), liKey, existingCaseLiKey}));
						}
					}
				}
				
				// check length
				if (liKey.length() > MAX_LIKEY_LENGTH) {
					errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.li_key.too.long.fmt.txt", 
							new Object[]{rs.getCurrentLineNumber(), liKey}));
					isLiKeyError = true;
				}

				Matcher matcher = liKeyNamePattern.matcher(liKey);
				boolean result = matcher.find();
				if(!result){
					errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.invalid.li_key.fmt.txt", new Object[]{ rs.getCurrentLineNumber(),liKey }));
					isLiKeyError = true;
				}
			}
			// don't save as an item
			if (!isLiKeyError) {
				// Only error-free keys are recorded, so a rejected row cannot produce a duplicate
				// error on a later row.
				liKeysInThisHierarchyUpper.add(liKey.toUpperCase());		// use this for non case sensitive comparisons
				liKeysInThisHierarchy.add(liKey);		// use this for display
			}
			String formatVal = rs.getString(FORMAT);
			if (formatVal == null || formatVal.trim().isEmpty()) {
				formatVal = null;
			} else {
				boolean addErr = false;
				String format = formatVal.trim();
				
				// strip off % if the format value is like 9.2%.
				int len = format.length() - 1;
				// The format is non-empty after trimming, so len is at least 0 and charAt cannot
				// go out of range; a lone "%" becomes empty and then fails parsing.
				if (format.charAt(len) == '%')
					format = format.substring(0, len);
				
				// check if we can cast format to a double at all. if we can't, it's definitely an error.
				double val = 1;
				try {
					val = Double.parseDouble(format);
				} catch (NumberFormatException nfe) {
					addErr = true;
				}
				
				// see if the integer part is 1 or 1 followed by groups of three zeros
				// check if the remaining number is 1. if it isn't, we have an illegal format.
				long iPart = (long) val;
				// Dividing by 1000 until the value is at most 1 accepts 1, 1000, 1000000 and so
				// on; for example 1000000 becomes 1000, then 1, and passes, while 500 becomes 0
				// and fails. Decimals are dropped by the cast, so 1000.25 passes as 1000.
				while (iPart > 1)
					iPart /= 1000;
				
				if (iPart != 1)
					addErr = true;
				
				if (addErr)
					errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.illegal.format.fmt.txt", 
							new Object[]{rs.getCurrentLineNumber(), formatVal}));
			}
			
			Collection<String> workgroupNames = getLineItemWorkgroupNames(userWorkgroups, rs, errors);
			
			Date periodDate = null;
			String periodType = null;
			TimePeriod tp = null;
			if (code == DimensionType.TIME) {
				periodDate = rs.getDate(PERIOD_DATE);
				if (rs.wasError()) {
					errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.period_date.invalid.fmt.txt", 
							new Object[]{rs.getCurrentLineNumber()}));
				} else if (periodDate == null) {
					errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.period_date.required.fmt.txt", 
							new Object[]{rs.getCurrentLineNumber()}));
				}
				
				periodType = rs.getString(PERIOD_TYPE);
				if (periodType == null || periodType.isEmpty()) {
					errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.period.required.fmt.txt", 
							new Object[]{rs.getCurrentLineNumber()}));
				}
				tp = tpFinder.findTimePeriod(periodType, periodDate);
			}
			
			List<String> levels = new ArrayList<String>();
			String levelStr;
			// we maintain a pointer to the previous level; a blank level followed by a non-blank one is a skipped level
			String prevLevel = "startingDummyData";
			for ( String header : LEVEL_HEADERS ) {
				levelStr = rs.getString(header);
				
				// trim it here (so we have to do only once for everything else below)
				levelStr = levelStr == null ? levelStr : levelStr.trim();
				if (levelStr != null && !levelStr.isEmpty()) {
					if (levelStr.length() > MAX_LEVEL_MEMBER_NAME_LENGTH) {
						errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.level.name.too.long.fmt.txt", 
							new Object[]{rs.getCurrentLineNumber(), levelStr}));
					}
					
					if (prevLevel == null || prevLevel.isEmpty())
						errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.skip.level.fmt.txt", 
								new Object[]{rs.getCurrentLineNumber(), levelStr}));
					
					// now add in this value
					levels.add(levelStr);
				}
				
				prevLevel = levelStr;
			}
			
			String formula = rs.getString(FORMULA);
			if (formula == null || formula.trim().length() == 0) {
				formula = null;
			} else {
				if (!formula.startsWith("=")) {
					// a formula may be given without the leading '=', so add it when it's missing
					formula = "=" + formula;
				}
			}
			
			if (formula != null) {
				// The keys are recorded only when the syntax is valid; a formula used twice keeps
				// one entry because the map is keyed by formula text.
				List<String> liKeysInFormula = calculator.extractLiKeysFromDollarAxisKeyExpression(formula);
				try {
					calculator.validateFormulaSyntax(formula);
					formulaToReferencedLiKeys.put(formula, liKeysInFormula);
				} catch (Exception e) {
					log.debug("formula: " + formula + " failed validation.", e);
					errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.bad.formula.syntax.fmt.txt", 
							new Object[]{rs.getCurrentLineNumber(), formula}));
				}
			}
			
			int formula_cd = rs.getInt(FORMULA_CD);
			if (rs.wasNull()) {
				log.debug("Row " + rs.getCurrentLineNumber() + " has empty field for " + FORMULA_CD + ", assuming value of 0");
				formula_cd = 0;	// i use 0 since if i use a boolean 0 = false, 1 = true
			} else if ( rs.wasError() || (formula_cd != 0 && formula_cd != 1) ) {
				errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.invalid.formula_cd.value.fmt.txt", 
						new Object[]{rs.getCurrentLineNumber(), formula_cd}));
			}
			

			/* 
			 * legal entity identifier is an optional value
			 */
			String lei = rs.getString(LEI_TXT);
			if (lei == null || lei.trim().isEmpty()) {
				lei = null;
			} else {
				lei = lei.trim();
			}
			
			String countryCode = rs.getString(COUNTRY_CD);
			if (countryCode == null || countryCode.trim().isEmpty()) {
				countryCode = null;
			} else {
				countryCode = countryCode.trim();
			}
			
			/* 
			 * Check for duplicate entries of levels, we shouldn't have more than 1
			 * items being defined with all the levels being matching/repeating,
			 * unless levels are shared
			 */
			if (!sharedLevels && existingLevelList.contains(levels)) {
				errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.level.not.unqiue.fmt.txt", 
						new Object[]{rs.getCurrentLineNumber()}));
			} else {
				existingLevelList.add(levels);
			}
			
			/* Check if all the parents exist. No child should be introduced before
			 * it's parent
			 */
			for(int i=1; i<levels.size();i++) {
				// Prefixes are checked against rows already recorded, so a child row must come
				// after the row of each of its ancestors; for levels [A, B, C] the prefixes [A]
				// and [A, B] must both be present.
				List<String> subLevel = levels.subList(0, i);
				if(!existingLevelList.contains(subLevel))
				{
					errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.level.with.no.likey.fmt.txt", 
							new Object[]{rs.getCurrentLineNumber(), subLevel}));
				}
			}
			
			/* 
			 * Calculate the level of the line item from its level names;
			 * a user defined level_num overrides it
			 */
			int levelNum = 1;
			String name = "";
			// A row with no level names keeps depth 1 and an empty name, and leaves the parent
			// tracking unchanged.
			if(levels.size() > 0)
			{
				levelNum = levels.size();
				if(levelNum > maxLevelNum) {
					maxLevelNum = levelNum;
				}
				
				name = levels.get(levelNum - 1);
				
				/*
				 * Shallower level than last item
				 */
				if(levelNum < lastLevelNum)
				{
					// Go back to the parent of this level
					parentLiKeysIdx = levelNum - 1;
				}
				/*
				 * Deeper level than last item,
				 * the last item becomes the parent
				 */
				else if (levelNum > lastLevelNum)
				{
					// The hierarchy can only go down one slot per row here, even when the level
					// jumps by more than one; such jumps are already reported as missing parents.
					parentLiKeysIdx += 1;
					String parentLiKey = lastLineItem != null ? lastLineItem.getLiKey() : null;
					
					// The list is grown on the first descent to a new depth and reused on later
					// descents, so each entry holds the most recent parent at that depth.
					if(parentLiKeysIdx >= parentLiKeys.size())
					{
						parentLiKeys.add(parentLiKey);
					}
					else
					{
						parentLiKeys.set(parentLiKeysIdx, parentLiKey);
					}
					if(lastLineItem != null) {
						// The previous item gained a child, so it is no longer a leaf; every new
						// item starts as a leaf at the point where it is added.
						lastLineItem.setLeaf(0);
					}
				}
			}
			// A level_num given in the file replaces the depth taken from the level names only in
			// the stored item; the parent tracking above still uses the depth from the names.
			int nameLevelNum = levelNum;
			int ln = rs.getInt(LEVEL_NUM);
			if (!rs.wasNull()) {
				levelNum = ln;
			}
			// Once any error has been recorded, no more rows are kept, and lastLineItem and
			// lastLevelNum stop moving; the remaining rows are still checked so that every error
			// gets reported.
			if (errors.isEmpty()) {	// don't add in the row for the DB if there's any error at all
				T lineItem = createItem();
				// The parent key is passed in, but the base initItem does not set it; a subclass
				// that overrides initItem has to store it itself.
				initItem(lineItem, liKey, lineItemOrder, contra, aggregationType, formatVal, formula, formula_cd, name, levelNum, parentLiKeys.get(parentLiKeysIdx));
				
				if (periodDate != null && periodType != null) {
					// tp is only set for TIME dimensions, and periodDate and periodType are only
					// read for TIME, so this branch never runs for other dimension types.
					lineItem.setTimePeriodId(tp.getId());
				}
				lineItem.setWorkgroupNames(workgroupNames);
				lineItem.setLegalEntityIdentifier(lei);
				lineItem.setCountryCode(countryCode);
				lineItem.setLevelNames(levels);
				
				lineItem.setLeaf(1);
				
				items.add(lineItem);
				lineItemOrder++;
				lastLineItem = lineItem;
				lastLevelNum = nameLevelNum;
			}
		}
		
		// now we can check the dependently referenced lineitems
		// we can assume that if it's not in any of those lists, then it's not there!
		for (Map.Entry<String, List<String>> entry : formulaToReferencedLiKeys.entrySet()) {
			// References are resolved only after every row has been read, so a formula may point
			// to a line item defined later in the same file.
			for (String liKey : entry.getValue()) {
				String liKeyUpper = liKey.toUpperCase();
				
				// we need to also search in the other dimensions
				if (!liKeysInOtherDimsUpper.contains(liKeyUpper) &&
						!liKeysInThisHierarchyUpper.contains(liKeyUpper) &&
						!liKeysAlreadyInDimensionUpper.contains(liKeyUpper) &&
						
						// ignore reference to formula scenario variable
						!SheetService.HIER_FORMULA_SCEN_VAR.equals(liKeyUpper)) {
					
					errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.formula.bad.formula.likey.not.exist.fmt.txt", 
								new Object[]{entry.getKey(), liKey}));
				}
			}
		}
		
		if (errors.isEmpty()) {
			
			// before persisting anything to the db, we want to change all the likeys in the formula to have proper case used for the likey when referenced
			// it makes it easier to read the formula
			// (since the formula itself may have the likey used as all uppercase, lowercase, or any combination of those for that matter)
			// no new errors will be found here... that was taken care of above.
			for (DimensionMember dm : items) {
				String formula = dm.getFormula();
				
				if (formula != null && !formula.isEmpty()) {
					
					List<String> liKeysInFormula = calculator.extractLiKeysFromDollarOrAtWordExpression(formula);
					
					List<String> liKeysInFormulaUpper = new ArrayList<String>();
					Map<String, String> liKeysInFormulaLiteralToPersisted = new HashMap<String, String>();
					for (String likeyInFormula : liKeysInFormula) {
						liKeysInFormulaUpper.add(likeyInFormula.toUpperCase());
						String liKeyRightCase = null;
						// Keys from this file are searched before keys from other dimensions, so
						// the case used in this file wins.
						for (Integer i = 0; i < liKeysInThisHierarchy.size(); ++i) {
							String key = liKeysInThisHierarchy.get(i);
							if (key.toUpperCase().equals(likeyInFormula.toUpperCase())) {
								liKeyRightCase = key;
								break;
							}
						}
						if (liKeyRightCase == null) {
							for (Integer i = 0; i < liKeysInOtherDims.size(); ++i) {
								String key = liKeysInOtherDims.get(i);
								if (key.toUpperCase().equals(likeyInFormula.toUpperCase())) {
									liKeyRightCase = key;
									break;
								}
							}
						}
						
						if (liKeyRightCase == null) {
							log.debug("Couldn't find the referenced li_key.  Using case as supplied: " + likeyInFormula + " in formula: " + formula);
							liKeyRightCase = likeyInFormula;
						}
						
						// only put in the literal to persisted if the liKey from the formula refers to a line item in this import
						// or if the liKey exists in another dimension
						if (liKeysInOtherDimsUpper.contains(likeyInFormula.toUpperCase()) ||
								liKeysInThisHierarchyUpper.contains(likeyInFormula.toUpperCase())) {
							liKeysInFormulaLiteralToPersisted.put(likeyInFormula, liKeyRightCase);
						}
					}
					
					formula = calculator.convertLiKeysToProperCase(formula, liKeysInFormulaLiteralToPersisted);
					
					dm.setFormula(formula);
				}
			}

			// Called only after the whole file has passed validation, with the deepest level seen
			// and the fixed headers, so that level columns can be told apart from fixed ones.
			updateHierarchyLevels(maxLevelNum, rs, FIXED_HEADERS);
		} else
			throw new StressValidationException("services.hierarchy.lineitem.import.validation.generic.failure.txt", errors, "rest.bad.file.post.remediation.txt");
		
		return items;
	}
	
	protected void initItem(T lineItem, String liKey, int lineItemOrder, int contra, AggregationType aggregationType, String formatVal, String formula, int formula_cd, String name, int levelNum, String parentLiKey)
	{
		lineItem.setLiKey(liKey);
		lineItem.setContra(contra);
		lineItem.setAggregationType(aggregationType);
		lineItem.setFormat(formatVal);
		lineItem.setFormula(formula);
		lineItem.setFormulaCode(formula_cd);
		lineItem.setName(name);
		lineItem.setLevelNum(levelNum);
	}
	
	private Collection<String> getLineItemWorkgroupNames(Collection<String> userWorkgroups, FileResultSet rs, List<I18NMessage> errors) {
		Collection<String> workgroupNames = new ArrayList<String>();
		String workgroups = rs.getString(WORKGROUPS);
		if (workgroups != null && workgroups.length() > 0) { // we know it's populated
			for (String workgroupName : workgroups.split(",")) { // parse the comma-separated list
				workgroupName = workgroupName.trim(); // make sure there are no leading or trailing spaces
				// Names are matched against the user's groups without regard to case, but the name
				// is stored as it was written in the file. The first group that doesn't match adds
				// one error and stops reading the rest of the list.
				if (Utils.containsIgnoreCase(userWorkgroups, workgroupName)) { // if the user is allowed to see this workgroup 
					workgroupNames.add(workgroupName);
				} else { // some unknown or unauthorized workgroup specified
					String userWorkgroupsAsString =  StringUtils.join(userWorkgroups, ',');
					errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.invalid.workgroup.fmt.txt", 
							new Object[]{rs.getCurrentLineNumber(), userWorkgroupsAsString}));
					break;
				}
			}
		}
		return workgroupNames;
	}

	// read in the existing li_key and (if different), show that in the error message
	private String getExistingCaseDimensionMemberLiKey(String liKey) {
		String getExistingCaseLikeySql = "select li_key from dimension_member where upper(li_key) = upper(?)";
		String existingCaseLiKey = liKey;
		// If nothing matches, the key is returned as supplied, so the caller treats it as having
		// the same case.
		try {
			existingCaseLiKey = jdbcTemplate.queryForObject(getExistingCaseLikeySql, new Object[]{liKey},
					String.class);
		} catch (EmptyResultDataAccessException erdae) {
			// no match: keep the li_key as supplied
		}
		return existingCaseLiKey;
	}
}
