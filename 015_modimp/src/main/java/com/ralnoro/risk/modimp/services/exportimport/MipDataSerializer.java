package com.ralnoro.risk.modimp.services.exportimport;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;

/**
 * Superclass that encapsulates basic fields and functionality for the various data serializers needed
 * in export processing.
 *
 * @param <T> type of object to be supported by this serializer.
 */
public abstract class MipDataSerializer<T> extends JsonSerializer<T> {
  protected JsonGenerator jgen;
  /**
   * When true, subclasses are expected to write only each object's key field instead of the full
   * object.
   */
  protected boolean keyFieldOnly;

  /**
   * Constructor.  keyFieldOnly defaults to false.
   */
  protected MipDataSerializer () {
    // Full serialization is the default until setKeyFieldOnly(true) is called.
    keyFieldOnly = false;
  }
    
  public void setKeyFieldOnly (boolean keyFieldOnly) {
    this.keyFieldOnly = keyFieldOnly;
  }

}
