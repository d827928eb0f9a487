package com.ralnoro.risk.scenariorepo.services.importexport;

/**
 * Builds data set names from a rotating letter and the current millisecond.
 */
public class FileUtil {
	private static Object incdslck = "";
	private static char incdsname = 'a';

	/**
	 * Generates a data set name from a rotating prefix letter and the current time. 
	 * 
	 * @return the generated name
	 */
	public static synchronized String generate() {
		char prefix = 'a';   
		synchronized (incdslck) {
			prefix = ++incdsname; 

			if (prefix == 'z') {   
				incdsname = 'a';  
			}
		}

		StringBuffer name = new StringBuffer();
		name.append(System.currentTimeMillis());
		name.reverse(); 

		int desiredLen = (name.length() > 20? 20 : name.length());

		StringBuilder dsname = new StringBuilder();  
		dsname.append("scenarios"); 
		dsname.append('_');  
		dsname.append(prefix);  
		dsname.append(name.reverse().substring(0, desiredLen ));

		return dsname.toString(); 
	}
}
