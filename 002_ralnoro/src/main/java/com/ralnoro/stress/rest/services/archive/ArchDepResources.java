/*
 * Declares what a dependency calculation can ask of its caller: an expression calculator, a
 * dimension looked up by li key, a logger, and bookkeeping for directly secured li keys and li-key
 * reference maps.
 */
package com.ralnoro.stress.rest.services.archive;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.engine.ExpressionCalculator;
import com.ralnoro.stress.util.CaseInsensitiveSet;

import java.util.Map;

import org.apache.commons.logging.Log;

public interface ArchDepResources {
  
  public ExpressionCalculator getExpressionCalculator();
  public Dimension getDimensionWithLiKey(String liKey);
  public Log getLogger();
  public void addDirectlySecuredLiKey(String liKey);
  public boolean isDirectlySecuredLiKey(String liKey);
  public void addLiKeyReferences(Map<String,CaseInsensitiveSet> m);

}
