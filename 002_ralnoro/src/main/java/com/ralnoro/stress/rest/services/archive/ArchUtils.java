package com.ralnoro.stress.rest.services.archive;

import au.com.bytecode.opencsv.CSVWriter;

import com.ralnoro.stress.config.bean.UserOwnedObject;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.util.DateHelper;
import com.ralnoro.stress.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class ArchUtils {
  
  private static final String UTF_8 = "utf-8";
  
  private static ObjectMapper objectMapper = new ObjectMapper();
  private static ObjectMapper prettyObjectMapper = new ObjectMapper();
  static {
    // Only the pretty mapper indents; toJson output stays on one line.
    prettyObjectMapper.enable(SerializationConfig.Feature.INDENT_OUTPUT);
  }
  
  public static ObjectMapper getObjMapper() {
    return objectMapper;
  }

  public static ObjectMapper getPrettyObjMapper() {
    return prettyObjectMapper;
  }
  
  public static String toJson(Object o) throws IOException {
    return objectMapper.writeValueAsString(o);
  }
  
  public static String toPrettyJson(Object o) throws IOException {
    return prettyObjectMapper.writeValueAsString(o);
  }
  
  public static File streamToTempFile(InputStream is, String prefix, String suffix) throws IOException {
    File tempArchive = File.createTempFile(prefix, suffix);
    
    // The stream isn't closed if copying throws, and the caller owns the temp file and must delete
    // it.
    FileOutputStream fos = new FileOutputStream(tempArchive);
    Utils.streamInputToOutput(is, fos);
    fos.close();
    
    return tempArchive;
  }
  
  /*
   * When adding an entry to a zip file, escape control characters and
   * '/', '\\', '*', '?' and '[' as %XX.  Unlike standard URL-escaping,
   * other chars like spaces are kept in place.
   */
  public static String encodeZipInnerFilename(String fn) {
    // The percent sign is escaped first so that escapes added in the loop aren't escaped twice;
    // for example "a%/b" becomes "a%25%2Fb".
    fn = fn.replace("%", "%25");
    
    StringBuilder sb = new StringBuilder(fn.length()+20);
    
    for (int i=0; i < fn.length(); i++) {
      char c = fn.charAt(i);
      
      if (c < 32 || c == '/' || c == '\\' || c == '*' || c == '?' || c == '[') {
        // Every char in the set is below 0x80, so two hex digits are always enough; for example a
        // tab becomes %09.
        String hex = String.format("%02X", (int) c);
        sb.append("%").append(hex);
      } else {
        sb.append(c);
      }
    }
    
    return sb.toString();
  }


  /**
   * Escape tab, '*', '?' and '[' characters as %XX.
   */
  public static String encodeServerTierFilenameAfterBeingInZip(String s) {
    // Tab, '*', '?' and '[' were already escaped by encodeZipInnerFilename, and '%' became %25
    // there, so this second pass leaves the combined result unchanged.
    s = s.replace("\t", "%09");
    s = s.replace("*", "%2A");
    s = s.replace("?", "%3F");
    s = s.replace("[", "%5B");
    return s;
  }
  

  public static String encodeServerTierFilename(String s) {
    s = encodeZipInnerFilename(s);
    s = encodeServerTierFilenameAfterBeingInZip(s);
    return s;
  }


  public static File createTempFileForBytes(UserOwnedObject obj) throws IOException {
    if (obj == null) {
      return null;
    }
    // Writes obj.bytes as is; a null bytes field makes the write throw NullPointerException.
    File f = File.createTempFile("temp", ".bin");
    FileOutputStream fos = new FileOutputStream(f);
    fos.write(obj.bytes);
    fos.flush();
    fos.close();
    return f;
  }
  

  /**
   * Add a dependency that goes away from your object to a list of targets.
   * Don't add anything if there are no targets.
   */
  public static void addDependency(List<ArchDep> deps, ObjRelationship rel, ObjectType type, 
      Collection<Integer> ids) 
  {
    // Null and empty collections add nothing, so deps never holds an ArchDep with no targets.
    if (ids != null && ids.size() > 0) {
      List<SystemId> sysids = new ArrayList(ids.size());
      for (int id : ids) {
        sysids.add(new SystemId(type, id));
      }
      deps.add(new ArchDep(rel, sysids));
    }
  }

  /** 
   * Add a dependency that goes away from your object to a single target.
   * Don't add anything if target id is 0.
   */
  public static void addDependency(List<ArchDep> deps, ObjRelationship rel, ObjectType type, int id) {
    // An id of 0 means no target.
    if (id != 0) {
      deps.add(new ArchDep(rel, Arrays.asList(new SystemId(type, id))));
    }
  }
  
  /**
   * Convert an Excel sheet to a CSV file, and return the file as a string.
   * You may specify any zero-based sheet index.
   */
  public static String excelSheetToCsvString(XSSFWorkbook wb, int sheetNum) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // CSVWriter's defaults apply: a newline after each row and every value quoted.
    CSVWriter writer = new CSVWriter(new PrintWriter(new OutputStreamWriter(baos, "utf-8")), ',', '"');
    
    Sheet sheet = wb.getSheetAt(sheetNum);

    // Sheet and row iterators skip rows and cells that were never created, so gaps are closed up
    // and columns may shift.
    for (Row row : sheet) {
      List<String> values = new ArrayList();
      
      for (Cell cell : row) {
        values.add(cellToString((XSSFCell) cell));
      }
      
      writer.writeNext(values.toArray(new String[values.size()]));
    }
    
    writer.flush();
    writer.close();
    
    // Closes the workbook passed in, so the caller can't use it after this call.
    wb.close();

    return new String(baos.toByteArray(), "utf-8");
  }
  
  /**
   * Convert the first sheet of an Excel spreadsheet to a CSV file, and return
   * the file as a string.
   */
  public static String excelSheet0ToCsvString(XSSFWorkbook wb) throws IOException {
    return excelSheetToCsvString(wb, 0);
  }
  
  public static String cellToString(XSSFCell cell) {
    int cellType = cell.getCellType();
    
    if (cellType == Cell.CELL_TYPE_NUMERIC) {
      if (DateUtil.isCellDateFormatted(cell)) {
        Date date = cell.getDateCellValue();
        return DateHelper.dateToString(date);
      } else {
        // Whole numbers keep a decimal part; for example 5 becomes "5.0".
        return Double.toString(cell.getNumericCellValue());
      }
    } else if (cellType == Cell.CELL_TYPE_FORMULA) {
      // formula cells are read as their cached result
      int resultType = cell.getCachedFormulaResultType();
      if (resultType == Cell.CELL_TYPE_STRING) {
        return cell.getStringCellValue();
      } else if (resultType == Cell.CELL_TYPE_BOOLEAN) {
        return Boolean.toString(cell.getBooleanCellValue());
      }
      return Double.toString(cell.getNumericCellValue());
    } else if (cellType == Cell.CELL_TYPE_STRING || cellType == Cell.CELL_TYPE_BLANK) {
      // Blank cells come out as an empty string.
      return cell.getStringCellValue();
    } else {
      throw new RuntimeException("Unexpected cell type: " + cellType);
    }
  }
  
  /**
   * Find the first character position where s1 differs from s2.
   * Or, if all characters up to the length of the shorter string are the same,
   * return the shorter length.
   * If the strings are exactly equal, return -1.
   */
  public static int calcFirstDiffCharPos(String s1, String s2) {
    // Example: "abc" and "abd" give 2, "ab" and "abc" give 2, and two equal strings give -1.
    int minlen = Math.min(s1.length(), s2.length());
    
    for (int i=0; i<minlen; i++) {
      if (s1.charAt(i) != s2.charAt(i)) {
        return i;
      }
    }
    
    if (s1.length() != s2.length()) {
      return minlen;
    } else {
      return -1;
    }
  }

}
