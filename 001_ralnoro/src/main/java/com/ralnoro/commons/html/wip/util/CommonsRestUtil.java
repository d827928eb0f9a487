/*
 * Builds and caches lists of REST service links per registry, read from JSON files on the
 * classpath. getRestServiceLinks finds or creates one loader per registry name in a shared
 * concurrent map. Each loader parses META-INF/<name>.json under a lock on first use and keeps the
 * resulting Links. If parsing fails, the error is logged, the links stay null, and the next call
 * tries again.
 */
package com.ralnoro.commons.html.wip.util;

import com.ralnoro.commons.html.util.CommonsUtil;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class CommonsRestUtil {
	
	private static Logger logger = Logger.getLogger(CommonsRestUtil.class);
	
	private static class RestServiceLinksLoader {
		private final Lock lock = new ReentrantLock();
		
		/**
		 * Volatile, so getLinks can skip the lock once another thread has finished loading.
		 */
		private volatile boolean loaded;
		
		private Links links;	
		
		private String contexPath;
		private String name;
		
		
		public RestServiceLinksLoader(String name,String serviceContextPath) {			
			if(StringUtils.isEmpty(name))
				throw new IllegalArgumentException("Name can't be null or empty");
			this.name=name;
			this.contexPath = serviceContextPath;
			
		}
		
		public Links getLinks(){
			if(!loaded)
				loadServices();
			return links;
		}
			
		// Reads the service registry from classpath:META-INF/<name>.json once
		private void loadServices() {
			
			try{
				lock.lock(); 
				// This second check under the lock stops a thread that waited on the lock from
				// loading a second time.
				if(loaded)
					return;
				if(!name.endsWith(".json"))
					name+=".json";
				try{
					
					PathMatchingResourcePatternResolver pm = new PathMatchingResourcePatternResolver();
					Resource resource = pm.getResource("classpath:META-INF/"+name);
					
					ObjectMapper mapper = new ObjectMapper();
					Map<String,Object> values = mapper.readValue(resource.getInputStream(), Map.class);
					List jsonSrvs = (List)values.get("services");
					
					Links resLinks = new Links();			
					
					// Each service entry yields one Link per listed method, and all of them share
					// the entry's name as rel and its url as uri; entries without "methods" add
					// nothing. For example,
					// {"name":"users","url":"/users","methods":["GET","POST"]} with context "/app"
					// gives two links with href "/app/users".
					for(Object object : jsonSrvs) {
						Map listObj = (Map)object;
						List methods = (List)listObj.get("methods");
						if(methods!=null) {
							for(Object method : methods) {
								Link serviceLink = new Link();
								serviceLink.setMethod(method.toString());
								String uri = (String)listObj.get("url");
								serviceLink.setRel((String)listObj.get("name"));
								serviceLink.setUri(uri);
								if(contexPath!=null)
									serviceLink.setHref(contexPath+uri);
								else
									serviceLink.setHref(uri);
								
								resLinks.add(serviceLink);
							}
						}
					}
					
					links = resLinks;
					// Set after links, so a thread that sees loaded as true also sees the links.
					loaded = true;
				}catch(Exception ex){
					logger.error("Couldn't load registry:"+name,ex);
				}			
			}finally{
				lock.unlock();
			}		
		}
		

		
		@Override
	    public boolean equals(Object obj) {
			
	        RestServiceLinksLoader other = null;
			try{
				other = RestServiceLinksLoader.class.cast( obj );
			}catch(ClassCastException cce){
				return false;
			}

	        // Only the name counts; the context path plays no part in equality.
	        return name.equals( other.name );
	    }

	    @Override
	    public int hashCode() {
	        int res = 4;
	        res = 37 * res + name.hashCode();
	        return res;
	    }
		
		
		
	}
	

	private static ConcurrentHashMap<String, RestServiceLinksLoader> regMap = new ConcurrentHashMap<String, RestServiceLinksLoader>();
	
	
	public static Links getRestServiceLinks(String regName){
		return getRestServiceLinks(regName, CommonsUtil.getProductUrl());
	}

	
	public static Links getRestServiceLinks(String regName,String serviceContextPath){
		// The context path only takes effect for the call that creates the loader, so later calls
		// with the same name get links built with the first path.
		RestServiceLinksLoader regLdr = regMap.get(regName);
		if(regLdr==null) {
			RestServiceLinksLoader newLdrObj = new RestServiceLinksLoader(regName,serviceContextPath);
			regLdr = regMap.putIfAbsent(regName, newLdrObj);
			if(regLdr==null)
				regLdr = newLdrObj;			
		}
		
		return regLdr.getLinks();
	}
	
}
