package com.ralnoro.risk.common.regrpt.xbrlrend;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlInstance;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

/**
 * The typed dimensions of the context's dimension dictionary (dim.xsd), by dimension name as
 * contexts use it, e.g. "eba_dim:CUS".
 */
public class DimensionUtil {

	private static final String DIM_FILE = "dim.xsd";
	private static final String DIM_QUERY = "/*:schema/*:element[@id]";
	private static final String DIM_NAME_FMT = "%s_dim:%s";

	/**
	 * Replaced whole on each load rather than changed in place, so a reader sees either the old
	 * map or the new one.
	 */
	private static Map<String, TypedDimension> typedDimensions = new HashMap<String, TypedDimension>();

	private DimensionUtil() {
	}

	/**
	 * Loads the typed dimensions, replacing those loaded before. Without a dictionary folder no
	 * dimension is typed.
	 */
	public static synchronized void instanciateDimensions(RegulatoryContext context) throws ValidationException {
		Map<String, TypedDimension> loaded = new HashMap<String, TypedDimension>();
		File dimDir = new File(context.getDimDictDir());
		// Without the file the new map stays empty and every dimension counts as explicit.
		if (new File(dimDir, DIM_FILE).exists()) {
			XmlInstance dimFile = new XmlInstance(context);
			dimFile.setFileName(dimDir.getAbsolutePath(), DIM_FILE);
			try {
				for (XdmItem item : dimFile.queryXml(DIM_QUERY)) {
					XdmNode node = (XdmNode) item;
					String ref = node.getAttributeValue(new QName(XmlResources.XBRLDTNS.get(), XmlResources.TYPE_DOM.get()));
					// Only elements with a typed-domain reference are typed dimensions; the others
					// are skipped.
					if (ref == null) {
						continue;
					}
					String id = node.getAttributeValue(new QName(XmlResources.ID.get()));
					String name = node.getAttributeValue(new QName(XmlResources.NAME.get()));
					// The domain id follows '#', e.g. "typ.xsd#eba_CU" gives "eba_CU" and name
					// "CU"; with no '#' the whole reference is used.
					String domainId = ref.substring(ref.indexOf('#') + 1);
					String domainName = domainId.substring(domainId.indexOf('_') + 1);
					// The key joins the id's prefix and the name, e.g. id "eba_CUS" with name
					// "CUS" gives "eba_dim:CUS".
					loaded.put(String.format(DIM_NAME_FMT, id.split("_")[0], name), new TypedDimension(domainId, domainName));
				}
			} catch (SaxonApiException e) {
				throw new ValidationException(e);
			}
		}
		typedDimensions = loaded;
	}

	/** The typed dimension of that name, or null for an explicit or unknown dimension. */
	public static TypedDimension get(String dimension) {
		// Before the first load the map is empty, so every name gives null.
		return typedDimensions.get(dimension);
	}
}
