package com.ralnoro.risk.common.rest;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.http.MediaType;

@JsonDeserialize(using=JsonPatchReader.class)
@JsonSerialize(using=JsonPatchWriter.class)
public class JsonPatch
{
  /**
   * The default media type of <b>application/json-patch+json</b> includes a charset declaration for the UTF-8 character encoding.
   */
  public static final MediaType MEDIA_TYPE = new MediaType("application","json-patch+json",Charset.forName("utf-8"));
  
  /**
   * The string representation of {@link #MEDIA_TYPE MEDIA_TYPE}.
   */
  public static final String MEDIA_TYPE_VALUE = "application/json-patch+json;charset=utf-8";
  
  /**
   * Defines all of the "op" codes that MAY be used in a JSON Patch operation object. An operation object MUST have exactly one "op"
   * member, whose value indicates the operation to perform. Its value MUST be one of "add", "copy", "move", "remove", "replace", or "test";
   * other values are errors.
   *
   */
  public enum OpCode
  {
    ADD,
    COPY,
    MOVE,
    REMOVE,
    REPLACE,
    TEST;
    
    /**
     * Yields the lower-case wire spelling, for example "replace"; the reader reverses this with
     * toUpperCase and valueOf.
     */
    @Override
    public String toString()
    {
      return this.name().toLowerCase();
    }
  }
  
  /**
   * A single operation object of a JSON Patch document.
   *
   */
  public static class Operation
  {
    private OpCode _op;
    private String _path;
    private String _from;
    private Object _value;

    /**
     * These flags separate "not given" from "given as null", so the writer can omit "from" or
     * "value" or write an explicit null.
     */
    boolean _fromSet;
    boolean _valueSet;
    
    /**
     * Used for "remove" and for any operation with no "value" member, so neither flag is set.
     */
    public Operation(OpCode op, String path)
    {
      _op    = op;
      _path  = path;
    }
    
    public Operation(OpCode op, String path, Object value)
    {
      _op    = op;
      _path  = path;
      _value = value;
      _valueSet = true;
    }   
    
    /**
     * This overload is chosen for any String argument, so new Operation(op, path, "text") sets
     * "from", not "value"; pass the value as Object to avoid this.
     */
    public Operation(OpCode op, String path, String from)
    {
      _op    = op;
      _path  = path;
      _from  = from;
      _fromSet = true;
    }

    public OpCode getOp()
    {
      return _op;
    }

    public void setOp(OpCode op)
    {
      _op = op;
    }

    public String getPath()
    {
      return _path;
    }

    public void setPath(String path)
    {
      _path = path;
    }

    public String getFrom()
    {
      return _from;
    }

    public void setFrom(String from)
    {
      _from = from;
      _fromSet = true;
    }

    public Object getValue()
    {
      return _value;
    }

    public void setValue(Object value)
    {
      _value = value;
      _valueSet = true;
    }
  }
  
  private List<Operation> operations = new ArrayList<Operation>();
  
  public Operation[] getOperations()
  {
    return operations.toArray(new Operation[operations.size()]);
  }
  
  public void setOperations(Operation[] ops)
  {
    // The list is replaced rather than cleared, so a list passed earlier to the List overload is
    // no longer tied to this patch.
    operations = new ArrayList<Operation>(Arrays.asList(ops));
  }

  public void setOperations(List<Operation> ops)
  {
    operations.clear();
    operations.addAll(ops);
  }
  
  /**
   * Casting is not needed here because the value parameter is declared Object, so the value
   * constructor is always chosen.
   */
  public void add(String path, Object value)
  {
    operations.add(new Operation(OpCode.ADD, path, value));
  }
  
  public void copy(String path, String from)
  {
    operations.add(new Operation(OpCode.COPY, path, from));
  }
  
  public void move(String path, String from)
  {
    operations.add(new Operation(OpCode.MOVE, path, from));
  }

  public void remove(String path)
  {
    operations.add(new Operation(OpCode.REMOVE, path));
  }
  
  public void replace(String path, Object value)
  {
    operations.add(new Operation(OpCode.REPLACE, path, value));
  }
  
  public void test(String path, Object value)
  {
    operations.add(new Operation(OpCode.TEST, path, value));
  }
 
}
