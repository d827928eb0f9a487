package com.ralnoro.risk.scenariorepo.beans;

import com.ralnoro.risk.scenariorepo.api.PerturbType;
import com.ralnoro.risk.scenariorepo.api.VariableType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.node.ArrayNode;

/**
 * The reader implementation converts a MSA configuration JSON structure to a MSAConfiguration POJO.
 * <p>
 * For example, the following JSON snippet:<br>
 * <pre>
 {
    "packageName": "someFolder/someOtherFolder/someAnalysisPackageName",
    "items": [
        {    
            "sourceName": "someScenario01",
            "sourceType": 12001,
            "perturbType": "ADD",
            "shockValue": 5.0,   
            "fadeOut": 5,
            "floor": 0,
            "cap": 5 
        },
        {    
            "sourceName": "someScenario02",
            "sourceType": 12006,
            "perturbType": "ABS",
            "shockValue": 1.0,   
            "fadeOut": 3,
            "fadeIn": 2,
            "floor": 0 
        }
    ],
    
    "baselineDataSet": "someFolder/someOtherFolder/someDataSet"
 }
 * </pre>
 * would produce a POJO equivalent.
 * 
 * 
 */

public class MSAConfigurationReader extends JsonDeserializer<MSAConfiguration>{
    /**
     * Logs every lookup and child node at debug level.
     */
    private static final Log log = LogFactory.getLog(MSAConfigurationReader.class);

    /**
     * Constructor.
     */
    public MSAConfigurationReader() {
        // void
    }
    
    /**
     * Builds the configuration by hand from the JSON tree instead of binding it automatically.
     */
    @Override
    public MSAConfiguration deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
    JsonProcessingException {
        try {
            log.debug("Entry");
            ObjectCodec oc = jp.getCodec();
            JsonNode node = oc.readTree(jp);
            
            MSAConfiguration config = new MSAConfiguration();
            
            // A null tree yields a configuration with every field unset.
            if(node == null) {
                // node is null so do nothing, just let the pojo be instantiated
                log.warn("JSON structure was empty");
            }
            else {
                log.debug("JSON node found:");
                log.debug(String.format("%s",node));
                    
                // Missing string keys come back as "" rather than null, so toString still prints
                // them.
                config.setPackageName(readStringIf(node, MSAConfiguration.PACKAGE_NAME));
                
                List<MSAConfigurationEntry> items = new ArrayList<MSAConfigurationEntry>();
                
                // The items value is cast to an array node, so it is expected to be a JSON array.
                ArrayNode itemNodes = (ArrayNode)node.get(MSAConfiguration.ITEMS);
                for(JsonNode itemNode : itemNodes) {
                    MSAConfigurationEntry item = new MSAConfigurationEntry();
                    item.setScenarioName(readStringIf(itemNode, MSAConfiguration.SCENARIO_NAME));
                    item.setName(readStringIf(itemNode, MSAConfiguration.NAME));
                    item.setType(readVariableTypeIf(itemNode, MSAConfiguration.TYPE));
                    // The perturb type is matched by enum name, unlike the source type, which is
                    // matched by its numeric code.
                    item.setPerturbType(readPerturbType(itemNode, MSAConfiguration.PERTURB_TYPE));
                    item.setValue(readDoubleIf(itemNode, MSAConfiguration.VALUE));
                    item.setFadeIn(readIntegerIf(itemNode, MSAConfiguration.FADE_IN));
                    item.setFadeOut(readIntegerIf(itemNode, MSAConfiguration.FADE_OUT));
                    item.setCap(readDoubleIf(itemNode, MSAConfiguration.CAP));
                    item.setFloor(readDoubleIf(itemNode, MSAConfiguration.FLOOR));
                    items.add(item);
                }
                
                // Items are set only after all of them have been parsed, so the debug listing
                // shows the complete list.
                config.setItems(items);
    
                config.setBaselineDataSet(readStringIf(node,MSAConfiguration.BASELINE_DATA_SET));
                config.setBaselineId(readStringIf(node,MSAConfiguration.BASELINE_ID));
                config.setBaselineName(readStringIf(node,MSAConfiguration.BASELINE_NAME));
                config.setBaselineVersion(readStringIf(node,MSAConfiguration.BASELINE_VERSION));
                config.setOutputDataSet(readStringIf(node,MSAConfiguration.OUTPUT_DATA_SET));
                config.setVersion(readIntegerIf(node,MSAConfiguration.VERSION));
            }
            return config;
        }
        catch(IllegalArgumentException x) {
            throw x;
        }
        catch(IOException x) {
            throw x;
        }
        catch(Exception x) {
            throw new IOException(x.getMessage(), x);
        }
    }
    
    /**
     * Returns the String value for the given key in the JSON node, or the empty string if the key was invalid.
     * 
     * @param node JSON node to query
     * @param key key to lookup in node
     * @return String value
     */
    private String readStringIf(JsonNode node, String key) {
    	log.debug(String.format("Looking for string with key [%s]",key));
    	JsonNode child = node.get(key);
    	log.debug(String.format("Child is [%s]",child));
    	// The result is "" when the key is absent, when the node has no text value, or when the
    	// text is empty.
    	return (child==null) ? "" : StringUtils.defaultIfEmpty(child.getTextValue(), "");
    }
    
    /**
     * Returns the VariableType value for the given key in the JSON node, or null if the key was invalid.
     * This implementation uses the VariableType integer code for indexing into the enum.
     * 
     * @param node JSON node to query
     * @param key key to lookup in node
     * @return VariableType value
     */
    private VariableType readVariableTypeIf(JsonNode node, String key) {
    	log.debug(String.format("Looking for VariableType with key [%s]",key));
    	VariableType variableType = null;
    	JsonNode child = node.get(key);
    	log.debug(String.format("Child is [%s]",child));
    	if(child != null) {
    		// The node's integer value is compared with each VariableType code. If no code
    		// matches, the result is null.
    		Integer value = child.getIntValue();
    		for(VariableType vt : VariableType.values()) {
    			if(value == vt.getCode()) {
    				return variableType = vt;
    			}
    		}
    	}
    	return variableType;
    }

    /**
     * Returns the PerturbType value for the given key in the JSON node, or null if the key was invalid.
     * This implementation uses the enum name for indexing into the enum.
     * 
     * @param node JSON node to query
     * @param key key to lookup in node
     * @return PerturbType value
     */
    private PerturbType readPerturbType(JsonNode node, String key) {
    	log.debug(String.format("Looking for PerturbType with key [%s]",key));
    	PerturbType perturbType = null;
    	JsonNode child = node.get(key);
    	log.debug(String.format("Child is [%s]",child));
    	if(child != null) {
    		// Upper-casing makes the match ignore case, so "add" resolves to ADD. Missing or
    		// unknown text gives null.
    		String textValue = StringUtils.defaultIfEmpty(child.getTextValue(), "").toUpperCase();
    		for(PerturbType pt : PerturbType.values()) {
    			if(textValue.equals(pt.name())) {
    				return perturbType = pt;
    			}
    		}
    	}
    	return perturbType;
    }
    
    /**
     * Returns the Double value for the given key in the JSON node, or null if the key was invalid.
     * 
     * @param node JSON node to query
     * @param key key to lookup in node
     * @return Double value
     */
    private Double readDoubleIf(JsonNode node, String key) {
    	log.debug(String.format("Looking for Double with key [%s]",key));
    	Double value = null;
    	JsonNode child = node.get(key);
    	log.debug(String.format("Child is [%s]",child));
    	// A present key gives the node's numeric value, and an absent key gives null.
    	if(child != null) {
    		value = child.getDoubleValue();
    	}
    	return value;
    }

    /**
     * Returns the Integer value for the given key in the JSON node, or null if the key was invalid.
     * 
     * @param node JSON node to query
     * @param key key to lookup in node
     * @return Integer value
     */
    private Integer readIntegerIf(JsonNode node, String key) {
    	log.debug(String.format("Looking for Integer with key [%s]",key));
    	Integer value = null;
    	JsonNode child = node.get(key);
    	log.debug(String.format("Child is [%s]",child));
    	// A present key gives the node's integer value, and an absent key gives null.
    	if(child != null) {
    		value = child.getIntValue();
    	}
    	return value;
    }
}
