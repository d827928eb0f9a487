/*
 * Rebuilds a RiskFactorHistory from JSON. Dates are read first and converted with
 * JsonUtils.isoToSASDate. Then each history entry's values are paired by position with those dates
 * and stored under the entry's name. Missing dates or history arrays count as empty through
 * iterate.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.risk.common.rest.utils.JsonUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.node.ArrayNode;

class RiskFactorHistoryReader extends JsonDeserializer<RiskFactorHistory> {

	@Override
	public RiskFactorHistory deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		
		try {
			
			ObjectCodec oc = parser.getCodec();
			JsonNode node = oc.readTree(parser);
			
			RiskFactorHistory history = new RiskFactorHistory();
			history.setVersion(JsonUtils.readIntegerIf(node, "version"));
			
			// A dates field that is not an array fails this cast, and the error is rethrown as
			// IOException.
			ArrayNode datesNode = (ArrayNode) node.get("dates");
			for (JsonNode dateNode: iterate(datesNode)) {
				history.addDate(dateNode == null ? null : JsonUtils.isoToSASDate(dateNode.getTextValue()));
			}
			
			ArrayNode historyNode = (ArrayNode) node.get("history");
			for (JsonNode rfNode: iterate(historyNode)) {
				int i = 0;
				List<Double> dates = history.getDates();
				String variable = JsonUtils.readStringIf(rfNode, "name");
				ArrayNode values = (ArrayNode) rfNode.get("values");
				// The i-th value takes the i-th date, and surplus values are dropped. With dates
				// [d0, d1] and values [5, 6, 7], the factor gets d0 to 5 and d1 to 6, and 7 is
				// ignored.
				for (JsonNode valueNode: iterate(values)) {		
					if (i >= dates.size()) break;
					history.add(variable, dates.get(i++), valueNode.asDouble());
				}				
			}
			
			return history;
		} catch(IllegalArgumentException x) {
			
			throw x;
		} catch(IOException x) {
			
			throw x;
		} catch(Exception x) {
			
			throw new IOException(x.getMessage(), x);
		}
	}
	
	private Iterable<JsonNode> iterate(ArrayNode node) {
		return node != null ? node : Collections.<JsonNode>emptyList();
	}
}
