/*
 * Shared base for the REST controllers. It parses request parameters into a Criteria, picks
 * response and item media types from Accept values, and builds self and up links for collections.
 * It also pages lists by the start and limit parameters, checks that the caller's risk session and
 * user context are still open, and writes request and result details to the debug and trace logs.
 * The media type decides the link style: old workgroup types select OldRiskWorkGroupLinks and all
 * others select RiskWorkGroupLinks. The ticket parameter is left out of both the logged request
 * and the rebuilt self URL.
 */
package com.ralnoro.risk.workgroups.rest;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.base.MediaTypeEnabled;
import com.ralnoro.risk.workgroups.core.Criteria;
import com.ralnoro.risk.workgroups.core.exceptions.UserSessionIsClosedException;
import com.ralnoro.risk.workgroups.core.util.CaseInsensitiveList;
import com.ralnoro.risk.workgroups.nls.I18NResolver;
import com.ralnoro.risk.workgroups.nls.LocaleResolver;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpHeaders;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

public class BaseController extends ResponseEntityExceptionHandler implements ApplicationContextAware {
    
    public static final String APPLICATION_JSON_UTF8_VALUE = "application/json;charset=utf-8";

    /**
     * Serves as the old type in createCollectionHeader, so a request for this exact type, or for
     * plain JSON with charset, gets it back with its charset.
     */
    public static final String COLLECTION_JSON_UTF8_VALUE = "application/vnd.sas.collection+json;charset=utf-8";

    /**
     * Per-class logger for entry and exit lines; exitStatement also writes the JSON trace here.
     */
    protected Log log = LogFactory.getLog(getClass());

    /**
     * Fixed category whose trace level only decides whether exitStatement builds the JSON body.
     */
    protected Log logDetails = LogFactory.getLog("com.ralnoro.risk.workgroups.jsondetails");

    private ApplicationContext applicationContext;

    /**
     * Spring calls this with the context because the class is ApplicationContextAware.
     */
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        this.applicationContext = context;
    }

    /**
     * Twelve entries: the six old workgroup types with their charset suffix, then the same six
     * lowercased with the suffix removed, so a request matches with or without the charset part.
     */
    protected static final String[] OLD_MEDIA_TYPES = new String[] { "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8",
        "application/vnd.sas.risk.workgroup.details+json;charset=utf-8", "application/vnd.sas.risk.workgroup.solution.summary+json;charset=utf-8",
        "application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8", "application/vnd.sas.risk.workgroup.user.details+json;charset=utf-8",
        "application/vnd.sas.risk.workgroup.user.summary+json;charset=utf-8",
        "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8".toLowerCase().replace(";charset=utf-8", ""),
        "application/vnd.sas.risk.workgroup.details+json;charset=utf-8".toLowerCase().replace(";charset=utf-8", ""),
        "application/vnd.sas.risk.workgroup.solution.summary+json;charset=utf-8".toLowerCase().replace(";charset=utf-8", ""),
        "application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8".toLowerCase().replace(";charset=utf-8", ""),
        "application/vnd.sas.risk.workgroup.user.details+json;charset=utf-8".toLowerCase().replace(";charset=utf-8", ""),
        "application/vnd.sas.risk.workgroup.user.summary+json;charset=utf-8".toLowerCase().replace(";charset=utf-8", "") };

    /**
     * A null or empty media type, or a null element, leaves the element untouched. A type
     * containing the workgroup vendor fragment (case-sensitive check) or listed in OLD_MEDIA_TYPES
     * gets the old link style; anything else, such as plain application/json, gets the current
     * style.
     */
    protected void populateLinks(BaseAttributes element, String mediaType) {
        if (StringUtils.isEmpty(mediaType)) {
            return;
        }
        if (element == null) {
            return;
        }
        List<String> oldMediaTypes = new CaseInsensitiveList(); // case-insensitive lookup of the old media types
        oldMediaTypes.addAll(Arrays.asList(OLD_MEDIA_TYPES));

        if (mediaType.contains("vnd.sas.risk.workgroup") || oldMediaTypes.contains(mediaType)) {
            OldRiskWorkGroupLinks.populateLinks(element);
        } else {
            RiskWorkGroupLinks.populateLinks(element);
        }
    }

    /**
     * Unlike the single-element form, only membership in OLD_MEDIA_TYPES selects the old link
     * style here; a type that merely contains the workgroup fragment gets the current style.
     */
    protected void populateLinks(List elements, String mediaType) {
        if (StringUtils.isEmpty(mediaType)) {
            return;
        }
        if (elements == null) {
            return;
        }
        List<String> oldMediaTypes = new CaseInsensitiveList(); // case-insensitive lookup of the old media types
        oldMediaTypes.addAll(Arrays.asList(OLD_MEDIA_TYPES));

        if (oldMediaTypes.contains(mediaType)) {
            OldRiskWorkGroupLinks.populateLinks(elements);
        } else {
            RiskWorkGroupLinks.populateLinks(elements);
        }
    }

    /**
     * Appends a self link and then the default collection link to links, and gives each element an
     * up link back to this collection. Example: a request for the prefix followed by
     * /workgroups?start=0&ticket=T yields a self href of the full URL with only start=0, a self
     * uri of /workgroups, and the same href and uri on each element's up link.
     */
    protected void populateCollectionLinks(Links links, Link defaultCollectionLink, HttpServletRequest requested, List elements) {

        String targetURL = getFullURL(requested);
        // The default link is copied first so the caller's instance is not changed; the original
        // is added to links unmodified at the end.
        Link selfLink = copyLink(defaultCollectionLink);

        // Set the self link ...
        selfLink.setHref(targetURL);

        String selfURI = requested.getRequestURI();
        // strip the /SASRiskWorkGroup/rest prefix from the request URI
        if (selfURI.startsWith("/SASRiskWorkGroup/rest")) {
            // String.replace removes every occurrence of the prefix, not only the leading one.
            selfURI = selfURI.replace("/SASRiskWorkGroup/rest", "");
        }
        selfLink.setUri(selfURI);
        selfLink.setTitle("");
        selfLink.setRel("self");

        // Copied from the finished self link, so the up link carries the same href, uri and empty
        // title and differs only in rel.
        Link upLink = copyLink(selfLink);
        upLink.setRel("up");
        addLink(elements, upLink); // add the item to link to the "up" element.

        links.add(selfLink);
        links.add(defaultCollectionLink);

    }

    /**
     * Builds a new Link with method, rel, uri, href and title from the constructor, then sets the
     * four type fields; a null argument throws NullPointerException.
     */
    protected Link copyLink(Link upLink) {
        Link link = new Link(upLink.getMethod(), upLink.getRel(), upLink.getUri(), upLink.getHref(), upLink.getTitle());
        link.setItemType(upLink.getItemType());
        link.setResponseItemType(upLink.getResponseItemType());
        link.setResponseType(upLink.getResponseType());
        link.setType(upLink.getType());
        return link;
    }

    protected void addLink(List elements, Link upLink) {
        if (elements == null) {
            return;
        }
        if (upLink == null) {
            return;
        }
        // Each BaseAttributes element gets its own copy, so a later change to one element's link
        // does not show up on the others; elements of other types are skipped.
        for (Object o : elements) {
            if (o instanceof BaseAttributes) {
                Link link = copyLink(upLink);

                BaseAttributes ba = (BaseAttributes) o;

                List<Link> links = ((BaseAttributes) o).getLinks();
                // An element without a links list gets a new one attached before the link is
                // added.
                if (links == null) {
                    links = new ArrayList<Link>();
                    ba.setLinks(links);
                }

                links.add(link);
            }
        }
    }

    /**
     * Sets the given type on each MediaTypeEnabled element; a null type, a null or empty list, and
     * elements of other types leave everything as it is.
     */
    protected void setMediaType(List elements, String mediaType) {
        if (elements == null || elements.size() == 0) {
            return;
        }
        if (mediaType == null) {
            return;
        }
        for (Object o : elements) {
            if (o instanceof MediaTypeEnabled) {
                MediaTypeEnabled ba = (MediaTypeEnabled) o;
                ba.setMediaType(mediaType);
            }
        }
    }

    /**
     * 
     * @param requestedType
     *            - the type being requested.
     * @param oldType
     *            - the old media type.
     * @param defaultType
     *            - the preferred type.
     */
    protected String getCorrectMediaType(String requestedType, String oldType, String defaultType) {
        return getCorrectMediaType(requestedType, oldType, defaultType, true);
    }

    /**
     * 
     * @param requestedType
     *            - the type being requested.
     * @param oldType
     *            - the old media type.
     * @param defaultType
     *            - the preferred type.
     */
    protected String getCorrectMediaType(String requestedType, String oldType, String defaultType, boolean checkWithoutUTF8) {

        // Resolution order: an empty request gives the default. Plain JSON with charset, an exact
        // match of the old type, or (when checkWithoutUTF8 is set) the old type without its
        // charset suffix gives the old type. Anything else gives the default. Example: with old
        // type x+json;charset=utf-8, a request of X+JSON matches the stripped form and returns the
        // old type. oldType must be non-null once the first two checks pass.
        if (StringUtils.isEmpty(requestedType)) {
            return defaultType;
        }
        if ("application/json;charset=utf-8".equalsIgnoreCase(requestedType)) {
            return oldType;
        }
        if (oldType.equalsIgnoreCase(requestedType)) {
            return oldType;
        }
        if (checkWithoutUTF8) {
            // Lowercasing first makes the suffix removal work whatever case the old type uses.
            String stripUTF8 = oldType.toLowerCase().replace(";charset=utf-8", "");
            if (stripUTF8.equalsIgnoreCase(requestedType)) {
                return oldType;
            }
        }
        return defaultType;
    }

    /**
     * This handles incoming calls that are looking for a collection.
     * 
     * @param acceptType
     *            - the type requested
     * @param acceptItemType
     *            - the sub-item type requested.
     * @param oldType
     *            - the old media type.
     * @param defaultType
     *            - the preferred type.
     */
    protected String getCorrectMediaTypeInCollection(String acceptType, String acceptItemType, String oldType, String defaultType) {
        // Three cases. A collection Accept with charset and no Accept-Item gives the old item
        // type. An Accept equal to the old type returns that type directly. Otherwise the item
        // type is resolved from Accept-Item by getCorrectMediaType. Example: the collection Accept
        // without its charset falls into the third case, so an empty item type there yields
        // defaultType.
        String returnItemMediaType = acceptItemType;
        if (!StringUtils.isEmpty(acceptType) && StringUtils.isEmpty(acceptItemType)
            && acceptType.equalsIgnoreCase("application/vnd.sas.collection+json;charset=utf-8")) {
            returnItemMediaType = oldType;

        }
        else if (!StringUtils.isEmpty(acceptType) && !StringUtils.isEmpty(oldType) && acceptType.equalsIgnoreCase(oldType)) {
            return oldType;
        }
        else {
            returnItemMediaType = getCorrectMediaType(acceptItemType, oldType, defaultType);
        }

        return returnItemMediaType;
    }

    /**
     * This is used when retrieving a collection, to provide the headers back to
     * the user.
     * 
     * @param mediaType
     *            type of the collection.
     * @param mediaTypeItem
     *            - type of the items within the collection.
     */
    protected HttpHeaders createCollectionHeader(String mediaType, String mediaTypeItem) {
        // Builds the headers for a collection response: a resolved content type, the item type and
        // no-cache.
        HttpHeaders headers = new HttpHeaders();

        // What does the user want us to return if not the new type?
        String contentType = getCorrectMediaType(mediaType, COLLECTION_JSON_UTF8_VALUE, "application/vnd.sas.collection+json", false);

        // checkWithoutUTF8 is false, so a bare collection type without charset falls through to
        // the default, which is that same bare type. The charset collection type and plain JSON
        // with charset both give COLLECTION_JSON_UTF8_VALUE, and an empty request gives the bare
        // type.
        headers.set("Content-Type", contentType);

        // The item type is set as passed, without any media type resolution.
        headers.set("Content-Item", mediaTypeItem);
        headers.setCacheControl("no-cache");

        return headers;
    }

    /**
     * Sorts every request parameter into the criteria. Each value is split by parseArgs, and the
     * five list keys match case-insensitively. NAME and ID values go to defaults, and any other
     * key becomes an additional option: a single string for one value, the list otherwise.
     * Example: users=a,b&limit=5 adds user names a and b and the option limit=5.
     */
    protected void parseParameters(HttpServletRequest request, Criteria criteria, List<String> defaults) throws Exception {
        String includeProperties = request.getParameter("swcProperties");
        if (!StringUtils.isEmpty(includeProperties)) {
            // No named branch below matches swcProperties, so the loop also passes it to
            // addAdditionalOption after it is put here.
            criteria.getAdditionalOptions().put("swcProperties", includeProperties);
        }
        // A null defaults list is replaced by a local one, so NAME and ID values then do not reach
        // the caller.
        if (defaults == null) {
            defaults = new ArrayList<String>();
        }

        Map<String, String[]> parameters = request.getParameterMap();
        Iterator<String> keys = parameters.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            String[] values = parameters.get(key);
            List<String> asList = new ArrayList<String>();
            for (String n : values) {
                asList.addAll(parseArgs(n));
            }

            if (key.equalsIgnoreCase("GROUPS")) {
                criteria.addAllGroupNames(asList);
            }

            else if (key.equalsIgnoreCase("USERS")) {
                criteria.addAllUserNames(asList);
            }

            else if (key.equalsIgnoreCase("ACTIONIDS")) {
                criteria.addAllCapabilityIDs(asList);
            }
            else if (key.equalsIgnoreCase("ROLES")) {
                criteria.addAllRoleNames(asList);
            }
            else if (key.equalsIgnoreCase("SOLUTIONS")) {
                criteria.addAllSolutionNames(asList);
            }
            else if (key.equalsIgnoreCase("NAME")) {
                defaults.addAll(asList);
            }
            else if (key.equalsIgnoreCase("ID")) {
                defaults.addAll(asList);
            }
            else {
                // An empty parameter value yields an empty list from parseArgs and is stored as
                // that empty list.
                if (asList.size() == 1) {
                    criteria.addAdditionalOption(key, asList.get(0));
                }
                else {
                    criteria.addAdditionalOption(key, asList);
                }
            }
        }

        String jsonString;
        try {
            // Serialization runs even when trace is off; any failure is ignored so that logging
            // cannot stop parameter parsing.
            ObjectMapper om = new ObjectMapper();
            jsonString = om.writerWithDefaultPrettyPrinter().writeValueAsString(criteria);
            LogFactory.getLog(getClass()).trace(jsonString);
        }
        catch (Exception w) {
        }

    }

    /**
     * This will take an argument value like: USERS=user1,user2,user3 and return
     * that to you as a list.
     * 
     * Users=" user1,user2" will be parsed correctly.
     *  
     * @param arg
     */
    protected List<String> parseArgs(String arg) {
        // A value without a comma is returned trimmed but keeps any surrounding quotes; only
        // comma-separated input has its quotes stripped.
        List<String> args = new ArrayList<String>();

        if (arg == null) {
            return args;
        }

        arg = arg.trim();
        if (arg.length() == 0) {
            return args;
        }
        if (!arg.contains(",")) {
            args.add(arg);
            return args;
        }

        // split on commas that are not inside double quotes
        String[] values = arg.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        // The split above takes a comma only when an even number of double quotes follows it, and
        // limit -1 keeps trailing empty pieces. Example: a,"b,c",d splits into a, "b,c" and d, and
        // unquoting gives a, b,c and d; the input a, gives a and an empty string.
        for (String value : values) {
            value = value.trim();
            int len = value.length();
            // Lone or paired quote pieces are dropped; this also keeps a single quote character
            // from reaching substring(1, 0) below, which would throw.
            if (value.equals("\"") || value.equals("'") || value.equals("\"\"") || value.equals("''")) {
                // Skip these.
            }
            else {
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, len - 1).trim();
                }
                else if (value.startsWith("'") && value.endsWith("'")) {
                    // Single quotes are stripped as well, but only double quotes protect commas
                    // during the split.
                    value = value.substring(1, len - 1).trim();
                }
                args.add(value);
            }
        }
        return args;
    }
    
    
    /**
     * Resolved from the thread's holder locale with a JVM default fallback; the request itself is
     * not consulted.
     */
    public Locale getLocale(){
        return LocaleResolver.getLocale();
    }

    /*
     * Print out the key value pairs on the incoming request.
     */
    protected void printHttpRequestInfo(HttpServletRequest request) {

        // Builds one trace line with the calling method and every parameter except ticket; the
        // finally block logs whatever was built, even when building stopped part way.
        StringBuilder sb = new StringBuilder();
        Log log = LogFactory.getLog(this.getClass());
        try {
            String methodName = "";
            try {
                // Element 1 of a fresh stack trace is the method that called this one, reported as
                // name:line.
                StackTraceElement[] stack = new Exception().getStackTrace();
                methodName = stack[1].getMethodName() + ":" + stack[1].getLineNumber();
            }
            catch (Exception w) {
            }

            sb.append("RWG REST CALL: METHOD_NAME = " + methodName + "    ");
            @SuppressWarnings("unchecked")
            Map<String, String[]> map = request.getParameterMap();
            Iterator<Map.Entry<String, String[]>> entries = map.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String[]> e = entries.next();
                if ("ticket".equalsIgnoreCase(e.getKey())) {
                    continue; // never log the authentication ticket
                }
                sb.append("  >" + e.getKey() + "=" + Arrays.toString(e.getValue()) + "< ");
            }
            sb.append("===");
        }
        catch (Throwable t) {
        }
        finally {
            log.trace(sb.toString());
        }
    }

    /**
     * This method will determine if the user context is still valid. It is
     * possible that for network issues or the user context is prematurely
     * closed that the user context object is no longer reachable and should end
     * as processing. We consider the ending of the user object as an immediate
     * 'log out' of the user and will then prevent the RWG processing from
     * continuing.
     * 
     */
    public void validateUserContext() throws UserSessionIsClosedException {
        // Checks run in order: missing session, destroyed session, then a missing or destroyed
        // user context. Each failure logs an error and throws UserSessionIsClosedException with
        // the localized premature-close text.
        RiskSession session = RiskSessionHolder.getSession();
        if (session == null) {
            logger.error("The risk session for this user is null.  It may have failed to configure or been prematurely closed. "
                + "\nThe SASRiskWorkGroup utility requires a valid risk session to proceed.");
            // No user context is available yet, so the message uses the holder locale.
            throw new UserSessionIsClosedException(getMessage(null,"user.session.premature.close.err.txt"), null);
        }

        if (session.isDestroyed()) {
            logger.error("The risk session for this user has been prematurely destroyed. "
                + "\nThe SASRiskWorkGroup utility requires a valid risk session to proceed.");
            throw new UserSessionIsClosedException(getMessage(null,"user.session.premature.close.err.txt"), null);
        }

        UserContextInterface uci = FoundationHelper.getUserContext(session);
        // isDestroyed is a remote call; a RemoteException is treated as a closed context and
        // becomes the cause of the thrown exception.
        try {
            if (uci == null || uci.isDestroyed()) {
                logger.error(" The user context has been closed prematurely.  The SASRiskWorkGroup utility requires"
                    + " a user context connection to proceed.");
                throw new UserSessionIsClosedException(getMessage(uci,"user.session.premature.close.err.txt"), null);
            }
        }
        catch (RemoteException re) {
            logger.error(" The user context has been closed prematurely.  The SASRiskWorkGroup utility requires"
                + " a user context connection to proceed.", re);
            throw new UserSessionIsClosedException(getMessage(uci,"user.session.premature.close.err.txt"), re);
        }
    }
    
    /**
     * Get the text using the user's locale if available.
     * @param uci - if available ( could be null -- if not will fall back to using the session preferred locale ).
     * @param key - the key for the text to look for.
     * @return - the text from the resource file.
     */
    protected  String getMessage( UserContextInterface uci, String key ){
        // Looks up the text with no placeholder arguments, so a missing key comes back as the key
        // followed by [].
        String txt = I18NResolver.getText(uci, key );
        return txt;
    }

    /**
     * Logs the text, the url and the request's Accept, Accept-Item, content type and Content-Item
     * headers at debug level.
     */
    protected void entryStatement(String text, String url, HttpServletRequest request) {
        StringBuilder msg = new StringBuilder(1000);
        msg.append(text);
        msg.append("  url=");
        msg.append(url);
        requestToString(request, msg);
        this.log.debug(msg);
    }

    protected void exitStatement(String text, String url, long startTime, HttpServletRequest request, Object jsonObject) {
        StringBuilder msg = new StringBuilder(1000);
        msg.append(text);
        msg.append(" took=");
        // Elapsed milliseconds since the caller's startTime, which must come from
        // System.currentTimeMillis.
        msg.append((System.currentTimeMillis() - startTime));
        msg.append("ms  url=");
        msg.append(url);

        requestToString(request, msg);

        String traceMsg = null;

        // The JSON body is built only when the details category has trace on, but it is written
        // through this.log, so it appears only when that logger also has trace on.
        if (logDetails.isTraceEnabled()) {
            if (jsonObject == null) {
                traceMsg = "No json object provided to deserialize.";
            }
            else {
                try {
                    traceMsg = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(jsonObject);
                }
                catch (Exception e) {
                    // A serialization failure is logged as a fixed note, and the exit line is
                    // still written.
                    traceMsg = "Failed to decompose json. \n\n\n\n";
                }
            }
        }
        this.log.debug(msg);
        if (traceMsg != null) {
            this.log.trace(traceMsg);
        }
    }

    protected void requestToString(HttpServletRequest request, StringBuilder msg) {
        // A null request adds nothing; a missing header is appended as the text null.
        if (request == null) {
            return;
        }
        msg.append("  Accept->");
        msg.append(request.getHeader("Accept"));

        msg.append("< AcceptItem->");
        msg.append(request.getHeader("Accept-Item"));

        msg.append("< ContentType->");
        msg.append(request.getContentType());

        msg.append("< ContentItemType->");
        msg.append(request.getHeader("Content-Item"));

        msg.append("< ");
    }

    /**
     * This will return the full url -- including all parameters. This is use to
     * reproduce the call that was issued to prepopulate the "self" element.
     * 
     * @param request
     */
    protected String getFullURL(HttpServletRequest request) {

        // Rebuilds the query from each parameter's first value, in the order getParameterNames
        // returns them. The ticket parameter is dropped, and values are appended as returned,
        // without URL re-encoding. Example: ?a=1&ticket=T&b=2 becomes ?a=1&b=2; when ticket is the
        // only parameter, the bare request URL is returned.
        @SuppressWarnings("unchecked")
        Enumeration<String> names = request.getParameterNames();
        StringBuilder sb = new StringBuilder();
        String sep = "";
        while (names.hasMoreElements()) {
            String n = names.nextElement();
            String value = request.getParameter(n);

            if (n.equalsIgnoreCase("ticket")) {
                continue; // skip adding the ticket parameter
            }

            sb.append(sep);
            sb.append(n);
            sb.append("=");
            sb.append(value);
            // The separator becomes & only after a parameter is written, so a skipped ticket never
            // leaves a stray &.
            sep = "&";
        }
        if (sb.length() > 0) {
            return request.getRequestURL() + "?" + sb.toString();
        }
        else {
            return request.getRequestURL().toString();
        }

    }

    /**
     * This will constrain the list by the start and end values passed in.
     * 
     * @param elements
     * @param startIdx
     * @param limit
     */
    protected void constrainList(List elements, int startIdx, int limit) {
        // Keeps the elements from startIdx up to startIdx + limit, clamped to the list size, and
        // replaces the list's contents in place; asking for the whole list from 0 returns at once.
        // Example: for size 10, start 8 and limit 5 keep indexes 8 and 9, and a start at or past
        // the size empties the list. elements must be non-null and hold only BaseAttributes in the
        // kept range, or the cast throws.
        if (startIdx == 0 && limit == elements.size()) {
            return;
        }
        // If start + limit passes Integer.MAX_VALUE the sum wraps negative, the loop never runs
        // and the list is emptied.
        int endIdx = startIdx + limit;
        if (endIdx > elements.size()) {
            endIdx = elements.size();
        }

        List holder = new ArrayList();

        for (int i = startIdx; i < endIdx; i++) {
            BaseAttributes b = (BaseAttributes) elements.get(i);

            holder.add(b);
        }

        elements.clear();
        elements.addAll(holder);
    }

    protected int getStartIdxParam(HttpServletRequest request) {
        // A missing, non-numeric or negative start gives 0; for example start=-3 and start=abc
        // both give 0.
        String startValueTxt = request.getParameter("start");
        log.debug("start value txt=" + startValueTxt);
        int startIdx = 0;
        if (!StringUtils.isEmpty(startValueTxt)) {
            try {
                startIdx = Integer.parseInt(startValueTxt);
                log.debug("startIdx=" + startIdx);
                if (startIdx < 0) {
                    startIdx = 0;
                }
            }
            catch (Exception w) {
            }
        }
        log.debug("start returning..." + startIdx);
        return startIdx;
    }

    protected int getLimitIdxParam(HttpServletRequest request, int defaultValue) {
        // A missing, non-numeric, zero or negative limit gives defaultValue; for example limit=0
        // falls back, while limit=25 gives 25.
        String endValueTxt = request.getParameter("limit");

        int limit = defaultValue;

        if (!StringUtils.isEmpty(endValueTxt)) {
            try {
                limit = Integer.parseInt(endValueTxt);
                if (limit < 1) {
                    limit = defaultValue;
                }
            }
            catch (Exception w) {
            }
        }
        return limit;
    }

    /**
     * This method prints out the elements to the log file at trace level.
     * 
     * @param url
     * @param l
     */
    public void printResults(String url, List l) {
        // The list is serialized even when trace is off; serialization errors are ignored.
        Log log = LogFactory.getLog(getClass());
        ObjectMapper om = new ObjectMapper();
        try {
            String jsonString = om.writerWithDefaultPrettyPrinter().writeValueAsString(l);
            log.trace("url=" + url + " generated=" + jsonString);
        }
        catch (Exception e) {
        }
    }

    // The forms in which the controllers of this package call these helpers.

    /** Fills the name lists from the request as the Criteria form does; NAME and ID go to defaults. */
    protected void parseParameters(HttpServletRequest request, List<String> workGroupNames, List<String> userNames,
            List<String> solutionNames, List<String> defaults) throws Exception {
        // Runs the Criteria form on a fresh Criteria and copies its workgroup, user and solution
        // name lists into the caller's lists, which must be non-null. Role, capability and other
        // options parsed into that Criteria are not returned.
        Criteria criteria = new Criteria();
        parseParameters(request, criteria, defaults);
        workGroupNames.addAll(criteria.getWorkGroupNames());
        userNames.addAll(criteria.getUserNames());
        solutionNames.addAll(criteria.getSolutionNames());
    }

    public void printResults(List l) {
        // Passes a null url, so the trace line reads url=null.
        printResults(null, l);
    }

    protected HttpHeaders createHeader(String mediaType) {
        // Unlike createCollectionHeader, this sets the content type exactly as passed, with no
        // media type resolution.
        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-Type", mediaType);
        headers.setCacheControl("no-cache");
        return headers;
    }

    protected com.ralnoro.commons.rest.util.Error makeNotFoundError(RiskWorkGroupTags errorTag, String id, Links links) {
        // A new ControllerExceptionHandler is created on each call to build the not-found error.
        return new ControllerExceptionHandler().makeNotFoundError(errorTag, id, links);
    }
}
