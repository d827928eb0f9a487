package com.ralnoro.risk.common.regrpt.xbrlval.elements;

import com.ralnoro.risk.common.regrpt.xbrlval.ResourceBundleEnum;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;

import org.apache.log4j.Logger;

/**
 * The Class FactValue.
 */
public class FactValue {

  private List<Fact> factList;

  private boolean bindAsSequence;

  private String fallbackValue;

  private final static String FACT_VALUE_FORMAT = "%s;%s";

  private final static String INF_STRING = "INF";

  private static final String DEF_DECIMAL_FACT_VALUE = "0";
  
  private static Logger logger = Logger.getLogger(FactValue.class);

  /**
   * Gets the fact list.
   *
   * @return the fact list
   */
  public List<Fact> getFactList() {
    return factList;
  }

  /**
   * Sets the fact list.
   *
   * @param factList the new fact list
   */
  public void setFactList(List<Fact> factList) {
    this.factList = factList;
  }

  /**
   * Gets the bind as sequence.
   *
   * @return the bind as sequence
   */
  public boolean getBindAsSequence() {
    return bindAsSequence;
  }

  /**
   * Sets the bind as sequence.
   *
   * @param bindAsSequence the new bind as sequence
   */
  public void setBindAsSequence(boolean bindAsSequence) {
    this.bindAsSequence = bindAsSequence;
  }

  /**
   * Sets the fallback value string.
   *
   * @param fallbackValue the new fallback value string
   */
  public void setFallbackValueString(String fallbackValue) {
    this.fallbackValue = fallbackValue;
  }

  /**
   * Checks if is list type.
   *
   * @return true, if is list type
   */
  public boolean isListType() {
    boolean listType = false;
    if (this.getBindAsSequence()) {
      listType = true;
    } else if ((this.getFallbackValueString() != null) && this.getFallbackValueString().contains("()")) {
      listType = true;
    }
    return listType;
  }

  /**
   * Gets the fallback value string.
   *
   * @return the fallback value string
   */
  public String getFallbackValueString() {
    return fallbackValue;
  }

  public String getTypedDimensionValue() {
    StringBuilder typedDimValue = new StringBuilder("");

    for (Fact locFact : factList) {
      typedDimValue = typedDimValue.append(locFact.getTypedDimensionValues());
    }

    return typedDimValue.toString();
  }

  /**
   * Gets the fact value.
   *
   * @return the fact value
   */
  public XdmValue getFactValue(String expression, String memberName) throws ValidationException {
    XdmValue value;
    List<XdmItem> valuesList = new ArrayList<>();

    if ((factList != null) && factList.size() > 0) {
      for (Fact fact : factList) {
        valuesList.add(getAtomicValue(fact));
      }
      value = new XdmValue(valuesList);
    } else {
      value = getFallbackValue(expression, memberName);
    }

    return value;
  }

  private XdmValue getDefaultMemberValue(String expression, String memberName) {
    // If the member name appears after "QName" in an xff token of the expression, the default is
    // an empty string rather than the fallback.
    if (expression.contains("xff")) {
      String[] expressionSplits = expression.split(" ");
      for (String expressionSplit : expressionSplits) {
        if (expressionSplit.contains("xff")) {
          String[] xffExpression = expressionSplit.split("QName");
          // An xff token without a "QName" part is skipped.
          if (xffExpression.length > 1 && xffExpression[1].contains(memberName)) {
            return new XdmAtomicValue("");
          }
        }
      }    
    }
    
    // A null fallback gives an atomic value built from null.
    return new XdmAtomicValue(fallbackValue);
    
  }


  /**
   * Gets the normal value.
   *
   * @param roundOffStrategy the round off strategy
   * @return the normal value
   * @throws ValidationException the validation exception
   */
  public XdmValue getNormalValue(String roundOffStrategy, String expression, String memberName) throws ValidationException {
    XdmValue value;
    List<XdmItem> valuesList = new ArrayList<>();

    if ((factList != null) && factList.size() > 0) {
      for (Fact fact : factList) {
        valuesList.add(getNormalAtomicValue(fact, roundOffStrategy));
      }
      value = new XdmValue(valuesList);
    } else {
      value = getFallbackValue(expression, memberName);
    }

    return value;
  }
  
  /**
   * Returns the scenario map of the first fact, or null when there are no
   * facts or the value is bound as a sequence.
   */
  public Map<String, String> getFactContext() {
    
    if (factList == null) {
      return null;
    }
    if (bindAsSequence == true) {
      return null;
    }
    // Throws IndexOutOfBoundsException on an empty, non-null list.
    if (factList.get(0) == null) {
      return null;
    }
    
    return factList.get(0).getScnMap();
    
  }

  /**
   * Gets the fallback value.
   *
   * @return the fallback value
   */
  private XdmValue getFallbackValue(String expression, String memberName) {
    XdmValue value = getDefaultMemberValue(expression, memberName);
    // Without a fallback, the default member value is returned as it is.
    if (fallbackValue == null) {
      return value;
    }
    
    // The empty default from getDefaultMemberValue must stay empty and is never replaced by the
    // conversions below.
    if ("".equals(value.itemAt(0).getStringValue())) {
      return value;
    }

    // These checks run in order, so when several match, the last one that matches decides the
    // result.
    if (fallbackValue.equals(DEF_DECIMAL_FACT_VALUE)) {
      value = new XdmAtomicValue(0L);
    }

    if (fallbackValue.equals("()")) {
      List<XdmItem> valuesList = new ArrayList<>();
      value = new XdmValue(valuesList);
    }

    if (fallbackValue.contains("false()")) {
      value = new XdmAtomicValue(false);
    }

    if (fallbackValue.contains("true()")) {
      value = new XdmAtomicValue(true);
    }
    return value;
  }

  private XdmAtomicValue getNormalAtomicValue(Fact fact, String roundOffStrategy) throws ValidationException {
    XdmAtomicValue atomicValue = new XdmAtomicValue(DEF_DECIMAL_FACT_VALUE);
    if (fact.getDecimals() != null) {
      try {
        // DECIMAL64 keeps at most 16 significant digits before any scaling.
        BigDecimal factValue = new BigDecimal(fact.getValue(), MathContext.DECIMAL64);

        // Strategy "1" keeps the parsed value, "2" rounds half-up to the decimals count, "3" uses
        // the value;precision form; any other strategy leaves the default "0".
        if ("1".equalsIgnoreCase(roundOffStrategy)) {
          atomicValue = new XdmAtomicValue(factValue);

        } else if ("2".equalsIgnoreCase(roundOffStrategy)) {
          // A negative decimals count rounds to tens, hundreds and so on; "INF" is exact and keeps
          // the parsed value.
          atomicValue = new XdmAtomicValue(factValue);
          if (!INF_STRING.equals(fact.getDecimals())) {
            int decimal = Integer.parseInt(fact.getDecimals());
            atomicValue = new XdmAtomicValue(factValue.setScale(decimal, RoundingMode.HALF_UP));
          }
        } else if ("3".equalsIgnoreCase(roundOffStrategy)) {
          atomicValue = getAtomicValue(fact);
        }
      } catch (NumberFormatException nfe) {
        // non-numeric values are bound as their text
        atomicValue = new XdmAtomicValue(fact.getValue());
      }

    } else {
      atomicValue = new XdmAtomicValue(fact.getValue());
      if ((fallbackValue != null) && (fallbackValue.contains("false()") || fallbackValue.contains("true()"))) {
        // When the fallback is boolean, a present fact always becomes true, whatever its text.
        atomicValue = new XdmAtomicValue(true);
      }
      // A plain numeric fact is rejected when the fallback shows a numeric variable is expected,
      // because it has no decimals attribute.
      if (fact.getDecimals() == null && fallbackValue != null && fallbackValue.contains(DEF_DECIMAL_FACT_VALUE) && isNumeric(fact.getValue())) {
        //report Error
        String errorMessage = ResourceBundleEnum.DECIMAL_ATTRIBUTE_MISSING.getResource(Locale.getDefault());
        throw new ValidationException(errorMessage);
      }

    }
    return atomicValue;
  }

  /**
   * Builds the atomic value of a fact; decimal facts carry their precision.
   *
   * @param fact the fact
   * @return the atomic value
   */
  private XdmAtomicValue getAtomicValue(Fact fact) throws ValidationException {
    XdmAtomicValue atomicValue = null;
    if (fact.getDecimals() != null) {
      // Encodes value and half-unit precision as "value;precision", for example "12.3;0.05" for
      // decimals 1.
      atomicValue = new XdmAtomicValue(String.format(FACT_VALUE_FORMAT, fact.getValue(), (getPrecision(fact.getDecimals()))));
    } else {
      atomicValue = new XdmAtomicValue(fact.getValue());
      if ((fallbackValue != null) && (fallbackValue.contains("false()") || fallbackValue.contains("true()"))) {
        atomicValue = new XdmAtomicValue(true);
      }
      if (fact.getDecimals() == null && fallbackValue != null && fallbackValue.contains(DEF_DECIMAL_FACT_VALUE) && isNumeric(fact.getValue())) {
        //report Error
        String errorMessage = ResourceBundleEnum.DECIMAL_ATTRIBUTE_MISSING.getResource(Locale.getDefault());
        throw new ValidationException(errorMessage);
      }
    }
    return atomicValue;
  }

  /**
   * Does a regex check for a numeric string
   * @param value - string
   * @return true if string is numeric, else false
   */
  private boolean isNumeric(String value) {
    // Accepts only an optional minus sign and plain decimal digits; "+1", "1e3" and ".5" are not
    // numeric.
    return value.matches("-?\\d+(\\.\\d+)?");
  }

  /**
   * Gets the precision.
   *
   * @param decimals the decimals
   * @return the precision
   */
  public static String getPrecision(String decimals) {
    // A null decimals or "INF" gives precision "0".
    String decimalValue = DEF_DECIMAL_FACT_VALUE;
    NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
    DecimalFormat df = (DecimalFormat) nf;
    if ((decimals != null) && !decimals.equals(INF_STRING)) {
      if (Integer.parseInt(decimals) > 0) {
        df.setMaximumFractionDigits(Integer.parseInt(decimals) + 1);

        // Half of the last kept unit: decimals 2 gives 0.005. The extra fraction digit keeps that
        // trailing 5 when formatted.
        double doublePrecision = Math.pow(10, -Integer.parseInt(decimals)) / 2;
        df.setMaximumFractionDigits(Integer.parseInt(decimals) + 1);
        decimalValue = df.format(doublePrecision);

      } else
      {
        // For zero or negative decimals the half unit is a whole number: -3 gives 500. Decimals 0
        // gives 1/2, which truncates to 0.
        long doublePrecision = (long) Math.pow(10, -Integer.parseInt(decimals)) / 2;
        decimalValue = String.valueOf(doublePrecision);
      }
    }
    return decimalValue;
  }

  @Override
  public String toString() {
    return "FactValue [factList=" + factList + ", bindAsSequence=" + bindAsSequence + ", fallbackValue=" + fallbackValue + "]";
  }

}
