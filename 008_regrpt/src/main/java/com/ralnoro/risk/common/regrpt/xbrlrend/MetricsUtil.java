package com.ralnoro.risk.common.regrpt.xbrlrend;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlInstance;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

/**
 * The metrics of the context's metric dictionary (met.xsd), by element id.
 */
public class MetricsUtil {

	private static final String MET_FILE = "met.xsd";
	private static final String MET_QUERY = "/*:schema/*:element[@id]";

	/**
	 * Replaced whole on each load, so a reader sees either the old map or the new one.
	 */
	private static Map<String, MetricsData> metrics = new HashMap<String, MetricsData>();

	private MetricsUtil() {
	}

	/**
	 * Loads the metric dictionary, replacing the metrics loaded before. Without a dictionary
	 * folder no metric is known.
	 */
	public static synchronized void instanciate(RegulatoryContext context) throws ValidationException {
		Map<String, MetricsData> loaded = new HashMap<String, MetricsData>();
		File metDir = new File(context.getMetDictDir());
		if (new File(metDir, MET_FILE).exists()) {
			XmlInstance metFile = new XmlInstance(context);
			metFile.setFileName(metDir.getAbsolutePath(), MET_FILE);
			try {
				for (XdmItem item : metFile.queryXml(MET_QUERY)) {
					MetricsData met = new MetricsData((XdmNode) item);
					// A second element with the same id replaces the first.
					loaded.put(met.getId(), met);
				}
			} catch (SaxonApiException e) {
				throw new ValidationException(e);
			}
		}
		metrics = loaded;
	}

	/** By element id, e.g. "eba_mi53". */
	public static MetricsData get(String id) {
		return metrics.get(id);
	}

	/** By concept name, e.g. "eba_met:mi53", whose element id is "eba_mi53". */
	public static MetricsData getWithPrefix(String concept) {
		if (concept == null) {
			return null;
		}
		// "eba_met:mi53" splits into "eba_met" and "mi53"; a concept with no ':' or with several
		// gives null.
		String[] parts = concept.split(":");
		if (parts.length != 2) {
			return null;
		}
		// The prefix up to its first '_' and the local name give the id, e.g. "eba_mi53"; a prefix
		// without '_' is kept whole, so "met:mi53" looks up "met_mi53".
		return get(parts[0].split("_")[0] + "_" + parts[1]);
	}
}
