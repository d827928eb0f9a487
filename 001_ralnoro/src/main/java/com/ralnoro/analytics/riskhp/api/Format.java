package com.ralnoro.analytics.riskhp.api;

import java.io.Serializable;

/**
 * Define the format of an attribute for a client and server
 */
public class Format implements Serializable
  {
  /**
   * Changing this breaks Java deserialization of instances serialized before the change.
   */
  private static final long serialVersionUID = 8108856125269352871L;

  // Semi-internal definitions - mainly for messaging to Java clients.
  public static final int SERVER_FORMAT_VALUE = -1;
  /**
   * Server values are negative so that any value of zero or more can stand for a string length.
   */
  public static final int SERVER_FORMAT_NUM = -2;
  public static final int SERVER_FORMAT_PCT = -3;
  public static final int SERVER_FORMAT_DATE = -4;
  public static final int SERVER_FORMAT_DATETIME = -5;
  public static final int SERVER_FORMAT_CFNOTE = -6;
  public static final int SERVER_FORMAT_COUNT = -10;
  /**
   * Same value as SERVER_FORMAT_CFNOTE, so an unknown type becomes CFNOTE when converted to the
   * server form.
   */
  public static final int SERVER_FORMAT_DEFAULT = -6;

  // Client format definitions, used by Java clients instead of the server format.
  public static final int CLIENT_FORMAT_STRING = 0;
  public static final int CLIENT_FORMAT_VALUE = 1;
  public static final int CLIENT_FORMAT_NUM = 2;
  public static final int CLIENT_FORMAT_PCT = 3;
  public static final int CLIENT_FORMAT_DATE = 4;
  public static final int CLIENT_FORMAT_DATETIME = 5;
  public static final int CLIENT_FORMAT_CFNOTE = 6;
  /**
   * CLIENT_FORMAT_NUM_ITEMS has no server counterpart, so toServerFormat sends it to
   * SERVER_FORMAT_DEFAULT.
   */
  public static final int CLIENT_FORMAT_COUNT = 7;
  public static final int CLIENT_FORMAT_NUM_ITEMS = 8;
  public static final int CLIENT_FORMAT_DEFAULT = CLIENT_FORMAT_CFNOTE;

  // Export format definitions.
  public static final int EXPORT_DATA_TYPE_UNDEFINED = -1;
  /**
   * Same value as EXPORT_DATA_TYPE_UNDEFINED, so callers cannot tell a string column from an
   * unknown type.
   */
  public static final int EXPORT_DATA_TYPE_STRING = -1;
  public static final int EXPORT_DATA_TYPE_DATE = 0;
  public static final int EXPORT_DATA_TYPE_TIME = 1;
  public static final int EXPORT_DATA_TYPE_DATETIME = 2;
  public static final int EXPORT_DATA_TYPE_NUMERIC = 3;
  
  private int type;
  private int length;

  /**
   * Default constructor
   */
  public Format()
    {
    type = Format.CLIENT_FORMAT_DEFAULT;
    length = 0;
    }

  /**
   * Format constructor with a server format value
   * 
   * @param type Server format value.
   */
  public Format(int type)
    {
    // The constructor sets the fields from the server value; any value of zero or more becomes a
    // string format of that length.
    this.toClientFormat(type);
    }

  /**
   * Constructor initialized from SAS 'format' metadata.
   * 
   * @param sasDataType SAS data type (string, numeric, percent, date, dateTime, default)
   * @param charLength Character length (string format only)
   */
  public Format(String sasDataType, int charLength)
    {
    // A null sasDataType leaves type and length at 0, which is CLIENT_FORMAT_STRING with length 0,
    // not the default format.
    if (sasDataType != null)
      {
      if (sasDataType.equalsIgnoreCase("string"))
        {
        type = Format.CLIENT_FORMAT_STRING;
        length = charLength;
        }
      else if (sasDataType.equalsIgnoreCase("numeric"))
        {
        // "numeric" maps to the default type (CFNOTE), not to CLIENT_FORMAT_NUM.
        type = Format.CLIENT_FORMAT_DEFAULT;
        length = 0;
        }
      else if (sasDataType.equalsIgnoreCase("percent"))
        {
        type = Format.CLIENT_FORMAT_PCT;
        length = 0;
        }
      else if (sasDataType.equalsIgnoreCase("date"))
        {
        type = Format.CLIENT_FORMAT_DATE;
        length = 0;
        }
      else if (sasDataType.equalsIgnoreCase("dateTime"))
        {
        type = Format.CLIENT_FORMAT_DATETIME;
        length = 0;
        }
      else
        {
        type = Format.CLIENT_FORMAT_DEFAULT;
        length = 0;
        }
      }
    }

  /**
   * Get the format type.
   *
   * @return Format type - CLIENT_FORMAT_xx.
   */
  public int getType()
    {
    return type;
    }

  /**
   * Set the format type
   *
   * @param type Format CLIENT_FORMAT_* constants.
   */
  public void setType(int type)
    {
    this.type = type;
    }

  /**
   * Get the format length (string types only)
   *
   * @return Length of format (by characters)
   */
  public int getLength()
    {
    return this.length;
    }

  /**
   * Set the format length (string types only)
   *
   * @param leng Length of format (by characters)
   */
  public void setLength(int leng)
    {
    this.length = leng;
    }

  /**
   * Convert this client format definition to the semi-internal var.format definition used by the server.
   * 
   * @return Server format value.
   */
  public int toServerFormat()
    {
    // The round trip holds for known types: a string of length 12 gives server value 12, and
    // toClientFormat(12) gives STRING length 12 again.
    int serverFormat = Format.SERVER_FORMAT_DEFAULT;
    
    switch (type)
      {
      case Format.CLIENT_FORMAT_STRING:
        // For strings the server value is the length itself, so the length must stay non-negative
        // or it will be read back as a server format code.
        serverFormat = length;
        break;
      case Format.CLIENT_FORMAT_VALUE:
        serverFormat = Format.SERVER_FORMAT_VALUE;
        break;
      case Format.CLIENT_FORMAT_NUM:
        serverFormat = Format.SERVER_FORMAT_NUM;
        break;
      case Format.CLIENT_FORMAT_PCT:
        serverFormat = Format.SERVER_FORMAT_PCT;
        break;
      case Format.CLIENT_FORMAT_DATE:
        serverFormat = Format.SERVER_FORMAT_DATE;
        break;
      case Format.CLIENT_FORMAT_DATETIME:
        serverFormat = Format.SERVER_FORMAT_DATETIME;
        break;
      case Format.CLIENT_FORMAT_CFNOTE:
        serverFormat = Format.SERVER_FORMAT_CFNOTE;
        break;
      case Format.CLIENT_FORMAT_COUNT:
        serverFormat = Format.SERVER_FORMAT_COUNT;
        break;
      default:
        serverFormat = Format.SERVER_FORMAT_DEFAULT; // Not found - use default.
        break;
    }
    
    return serverFormat;
    }

  /**
   * Convert the semi-internal var.format definition used by the server to a client format definition
   * 
   * @param serverFormatValue Server format value.
   */
  public void toClientFormat(int serverFormatValue)
    {
    // Length is reset first so a non-string value never keeps an earlier string length.
    length = 0;
    // Zero counts as a string of length 0, not as a special code.
    if (serverFormatValue >= 0)
      {
      type = Format.CLIENT_FORMAT_STRING;
      length = serverFormatValue;
      }
    else
      {
      length = 0;
      switch (serverFormatValue)
        {
        case Format.SERVER_FORMAT_VALUE:
          type = Format.CLIENT_FORMAT_VALUE;
          break;
        case Format.SERVER_FORMAT_NUM:
          type = Format.CLIENT_FORMAT_NUM;
          break;
        case Format.SERVER_FORMAT_PCT:
          type = Format.CLIENT_FORMAT_PCT;
          break;
        case Format.SERVER_FORMAT_DATE:
          type = Format.CLIENT_FORMAT_DATE;
          break;
        case Format.SERVER_FORMAT_DATETIME:
          type = Format.CLIENT_FORMAT_DATETIME;
          break;
        case Format.SERVER_FORMAT_CFNOTE:
          type = Format.CLIENT_FORMAT_CFNOTE;
          break;
        case Format.SERVER_FORMAT_COUNT:
          type = Format.CLIENT_FORMAT_COUNT;
          break;
        // Unknown negative codes turn into CFNOTE, so converting back to the server form gives
        // SERVER_FORMAT_CFNOTE, not the original code.
        default: // Default if we don't know what we see.
          type = Format.CLIENT_FORMAT_DEFAULT;
          break;
        }
      }
    }

  /**
   * Return a string representation of the Object.
   * 
   * @return String representing the format.
   */
  @Override
  public String toString()
    {
    // Example output: "type=2 (NUM) length=0".
    return String.format("type=%d %s length=%d", type, Format.getTypeAsString(type), length);
    }

  /**
   * Get the name of the format type.
   * 
   * @param type format type constant value.
   * @return Name of the type.
   */
  public static String getTypeAsString(int type)
    {
    switch (type)
      {
      case CLIENT_FORMAT_STRING:
        return "(STRING)";
      case CLIENT_FORMAT_VALUE:
        return "(VALUE)";
      case CLIENT_FORMAT_NUM:
        return "(NUM)";
      case CLIENT_FORMAT_PCT:
        return "(PCT)";
      case CLIENT_FORMAT_DATE:
        return "(DATE)";
      case CLIENT_FORMAT_DATETIME:
        return "(DATETIME)";
      case CLIENT_FORMAT_CFNOTE:
        return "(CFNOTE)";
      case CLIENT_FORMAT_COUNT:
        return "(COUNT)";
      case CLIENT_FORMAT_NUM_ITEMS:
        return "(NUMITEMS)";
      default:
        return "(DEFAULT)";
      }
    }

  /**
   * Get the SAS language (SAS DATA step) equivalent value for a specific format type value.
   * 
   * @param type Format type CLIENT_xx value.
   * @return SAS language format type name.
   */
  public static String getSASDataType(int type)
    {
    switch (type)
      {
      case Format.CLIENT_FORMAT_STRING:
        return "string";
      case Format.CLIENT_FORMAT_VALUE:
      case Format.CLIENT_FORMAT_NUM:
      case Format.CLIENT_FORMAT_PCT:
      case Format.CLIENT_FORMAT_COUNT:
      case Format.CLIENT_FORMAT_NUM_ITEMS:
      case Format.CLIENT_FORMAT_CFNOTE:
        return "numeric";
      case Format.CLIENT_FORMAT_DATE:
        return "date";
      case Format.CLIENT_FORMAT_DATETIME:
        return "dateTime";
      default:
        // Unknown types give an empty name, which callers must handle themselves.
        return "";
      }
    }

  /**
   * Get a generic export data type given the client format type value.
   * 
   * @param clientFormatType - Client format type value.
   * @return Export data type.
   */
  public static int getExportDataType(int clientFormatType)
    {
    switch (clientFormatType)
      {
      case Format.CLIENT_FORMAT_STRING:
        return EXPORT_DATA_TYPE_STRING;
      case Format.CLIENT_FORMAT_VALUE:
      case Format.CLIENT_FORMAT_NUM:
      case Format.CLIENT_FORMAT_PCT:
      case Format.CLIENT_FORMAT_COUNT:
      case Format.CLIENT_FORMAT_NUM_ITEMS:
      case Format.CLIENT_FORMAT_CFNOTE:
        return EXPORT_DATA_TYPE_NUMERIC;
      case Format.CLIENT_FORMAT_DATE:
        return EXPORT_DATA_TYPE_DATE;
      case Format.CLIENT_FORMAT_DATETIME:
        return EXPORT_DATA_TYPE_DATETIME;
      default:
        return EXPORT_DATA_TYPE_UNDEFINED;
      }
    }

  /**
   * Get the SAS language (SAS DATA step) equivalent value for a specific format type value.
   * 
   * @param type Format type CLIENT_xx value.
   * @param strLength Length of string if format type is 'string'.
   * @return SAS language format pattern.
   */
  public static String getSASFormat(int type, int strLength)
    {
    switch (type)
      {
      case Format.CLIENT_FORMAT_STRING:
        // Example: a length of 20 gives "$CHAR20.".
        return "$CHAR" + strLength + ".";
      case Format.CLIENT_FORMAT_VALUE:
        return "COMMA.2";
      case Format.CLIENT_FORMAT_NUM:
        return "COMMA.5";
      case Format.CLIENT_FORMAT_PCT:
        return "PERCENT.2";
      case Format.CLIENT_FORMAT_DATE:
        return "NLDATE10";
      case Format.CLIENT_FORMAT_DATETIME:
        return "NLDATM9";
      case Format.CLIENT_FORMAT_CFNOTE:
        return "COMMA.2";
      case Format.CLIENT_FORMAT_COUNT:
        return "COMMA.0";
      case Format.CLIENT_FORMAT_NUM_ITEMS:
        return "COMMA.0";
      default:
        return "";
      }
    }
  }
