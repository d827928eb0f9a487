/*
 * Answers GET and HEAD requests for /util/intervals/{ivalType} by turning optional query
 * parameters into a run of interval indexes. It asks the interval service for one date per index,
 * counted from a history date, and returns those dates as yyyy-MM-dd strings in a collection body.
 * The history date comes from the request, or from the service's per-user default when the
 * parameter is null or empty.
 */
package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.scenariorepo.services.IntervalService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/util")
public class UtilityController extends BaseController {
	
    /**
     * Injected service that supplies both the default history date and the interval date
     * calculation.
     */
    @Autowired
    private IntervalService intervalService;

    @RequestMapping(value="/intervals/{ivalType}", method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8"})
    public @ResponseBody ResponseEntity<ResourceCollection<String>> computeIntervals(
            final HttpServletRequest request,
            @PathVariable("ivalType") String intervalType,
            @RequestParam(value= "historyDate", required = false) String histDate10,
            @RequestParam(value= "start", required = false) Integer startIdx,
            @RequestParam(value= "end", required = false) Integer endIdx,
            @RequestParam(value= "limit", required = false) Integer limit,
            @RequestParam(value= "alignment", required = false) String align
            ) throws Exception
    {
        // This operation does not support paging; start/end/limit only select
        // which interval indexes are computed (capped at 999).
    	if( startIdx == null || startIdx.intValue() <= 0 )
    		startIdx = 1;
    	// Defaults chain: with start=5 and no limit or end, limit becomes 10 and end becomes
    	// 5+10-1=14, so indexes 5 through 14 are requested.
    	if( limit == null || limit.intValue() <= 0 )
    		limit = 10;
    	if( endIdx == null || endIdx.intValue() <= 0 )
    		endIdx = (startIdx+limit-1);
    	if( endIdx > 999 )
    		endIdx = 999;
    	// Only the end is capped, so a start above the final end leaves the list empty and the
    	// service receives no indexes.
    	List<Integer> intervals = new ArrayList<Integer>();
    		for( int i=startIdx; i<=endIdx; i++ )
    			intervals.add(i);

    	// When fromString yields null for the given text, alignment S is used.
    	IntervalService.Alignment alignment = IntervalService.Alignment.fromString(align);
    	if( alignment == null )
    		alignment = IntervalService.Alignment.S;
            	
        // convertDate is inherited from BaseController and parses the supplied history date text.
        Date histDate = StringUtils.isEmpty(histDate10) ? intervalService.getUsersHistoryDate() : convertDate(histDate10);
        DateTimeFormatter dateFormat = ISODateTimeFormat.yearMonthDay();
        
        List<Date> dates = intervalService.computeIntervals(histDate, intervalType, alignment, intervals);
        // Dates are formatted in the order the service returns them, one string each, with no time
        // part.
        List<String> results = new ArrayList<String>(dates.size());
        for( Date date : dates )
            results.add(dateFormat.print(new DateTime(date)));
            
        // Previous and next links are null because nothing is paged; the count is the number of
        // dates returned.
        ResourceCollection<String> pc = new ResourceCollection<String>( results,
                null, // prev
                null, // next
                (long)dates.size(),
                null,
                "text/plain",
                "dates" );
        
        HttpHeaders headers = new HttpHeaders();
        // The answer declares the collection type whichever produces type was negotiated. The
        // items are plain yyyy-MM-dd strings.
        headers.set( "Content-Type", "application/vnd.sas.collection+json;charset=utf-8" );
        // Repeats as a header the text/plain item type given to the collection.
        headers.set( "Content-Item", "text/plain" );
        return new  ResponseEntity<ResourceCollection<String>>(pc, headers, HttpStatus.OK);
    }

}
