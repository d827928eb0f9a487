package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.stress.nls.I18NMessage;

/**
 * This interface defines the handling of unmapped event missed
 *
 */
public interface UnmappedRowEventListener{
    
  /**
   * rowNum identifies the source row that could not be mapped; msg describes why.
   */
  public void unmappedRowFound( int rowNum, I18NMessage msg );
  
}
