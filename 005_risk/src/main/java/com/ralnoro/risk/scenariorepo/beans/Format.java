/*
 * Holds a format as a client type code plus a length, and converts to and from the server's single
 * integer code. On the server side, negative codes name a format kind and codes of zero or more
 * are string lengths. Known codes round-trip: client STRING with length 12 gives server 12, which
 * reads back as STRING with length 12. Client DATE gives -4, which reads back as DATE with length
 * 0. Unknown codes in either direction fall back to CFNOTE.
 */
package com.ralnoro.risk.scenariorepo.beans;

/**
 * Represents a SAS variable format, and includes bidirectional mappings between server-side format numeric codes and client-side format type codes.
 */
public class Format
{
  private static final int SERVER_FORMAT_VALUE       = -1;
  private static final int SERVER_FORMAT_NUM         = -2;
  private static final int SERVER_FORMAT_PCT         = -3;
  private static final int SERVER_FORMAT_DATE        = -4;
  private static final int SERVER_FORMAT_DATETIME    = -5;
  private static final int SERVER_FORMAT_CFNOTE      = -6;
  private static final int SERVER_FORMAT_COUNT       = -10;
  /**
   * Resolves to -6, the same code CFNOTE uses, so an unknown client type cannot be told apart on
   * the server from a real CFNOTE.
   */
  public static final int  SERVER_FORMAT_DEFAULT     = SERVER_FORMAT_CFNOTE;
  
  public static final int  CLIENT_FORMAT_STRING      = 0;
  public static final int  CLIENT_FORMAT_VALUE       = 1;
  public static final int  CLIENT_FORMAT_NUM         = 2;
  public static final int  CLIENT_FORMAT_PCT         = 3;
  public static final int  CLIENT_FORMAT_DATE        = 4;
  public static final int  CLIENT_FORMAT_DATETIME    = 5;
  public static final int  CLIENT_FORMAT_CFNOTE      = 6;
  public static final int  CLIENT_FORMAT_COUNT       = 7;
  /**
   * This is one past the highest client code and has no case in toServerFormat, so a type set to 8
   * converts like any unknown type, to -6.
   */
  public static final int  CLIENT_FORMAT_NUM_ITEMS   = 8;
  
  public static final int CLIENT_FORMAT_DEFAULT = CLIENT_FORMAT_CFNOTE;
  
  private int version = 1; 

  /**
   * A new Format therefore converts to the server code -6 until setType is called.
   */
  private int     type   = CLIENT_FORMAT_DEFAULT;
  private int     length = 0;

  public int getVersion ()
  {
    return version;
  }
  
  public void setVersion (int version)
  {
    this.version = version;
  }

  public int getType ()
  {
    return type;
  }

  public void setType (int type)
  {
    this.type = type;
  }

  public int getLength ()
  {
    return length;
  }

  public void setLength (int length)
  {
    this.length = length;
  }

  /**
   * Converts the client side type into a server side type, or <code>SERVER_FORMAT_DEFAULT</code>.
   * @return server-side format code
   */
  public int toServerFormat ()
  {
    int serverFormat;
    switch (type)
    {
    case CLIENT_FORMAT_STRING:
      // The length itself becomes the server code. The round trip holds only for non-negative
      // lengths, because toClientFormat reads any negative code as a format kind.
      serverFormat = length;
      break;
    case CLIENT_FORMAT_VALUE:
      serverFormat = SERVER_FORMAT_VALUE;
      break;
    case CLIENT_FORMAT_NUM:
      serverFormat = SERVER_FORMAT_NUM;
      break;
    case CLIENT_FORMAT_PCT:
      serverFormat = SERVER_FORMAT_PCT;
      break;
    case CLIENT_FORMAT_DATE:
      serverFormat = SERVER_FORMAT_DATE;
      break;
    case CLIENT_FORMAT_DATETIME:
      serverFormat = SERVER_FORMAT_DATETIME;
      break;
    case CLIENT_FORMAT_CFNOTE:
      serverFormat = SERVER_FORMAT_CFNOTE;
      break;
    case CLIENT_FORMAT_COUNT:
      serverFormat = SERVER_FORMAT_COUNT; 
      break;
    default:
      // Covers any type outside 0 to 7, for example 8 or -1.
      serverFormat = SERVER_FORMAT_DEFAULT;
      break;
    }
    
    return serverFormat;
  }

  /**
   * Sets type and length properties using a given server-side format code. Uses <code>CLIENT_FORMAT_DEFAULT</code> if the code is not recognized.
   * @param serverFormat
   */
  public void toClientFormat (int serverFormat)
  {
    // Clearing the length first ensures a non-string result never keeps a length left from an
    // earlier call.
    length = 0; // may be revised by case for String type
    // Zero counts as a string code, so 0 reads back as STRING with length 0.
    if (serverFormat >= 0)
    {
      type = CLIENT_FORMAT_STRING;
      length = serverFormat;
    }
    else
    {
      length = 0;
      switch (serverFormat)
      {
      case SERVER_FORMAT_VALUE:
        type = CLIENT_FORMAT_VALUE;
        break;
      case SERVER_FORMAT_NUM:
        type = CLIENT_FORMAT_NUM;
        break;
      case SERVER_FORMAT_PCT:
        type = CLIENT_FORMAT_PCT;
        break;
      case SERVER_FORMAT_DATE:
        type = CLIENT_FORMAT_DATE;
        break;
      case SERVER_FORMAT_DATETIME:
        type = CLIENT_FORMAT_DATETIME;
        break;
      case SERVER_FORMAT_CFNOTE:
        type = CLIENT_FORMAT_CFNOTE;
        break;
      case SERVER_FORMAT_COUNT:
        type = CLIENT_FORMAT_COUNT;
        break;
      default:
        // Unrecognised negative codes, for example -7, -8, -9 or anything below -10, become CFNOTE
        // with length 0.
        type = CLIENT_FORMAT_DEFAULT;
        break;
      }
    }
  }
}
