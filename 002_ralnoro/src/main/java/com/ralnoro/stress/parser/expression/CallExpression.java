/*
 * Calls a custom function: func must evaluate to an IFunction, and each argument is evaluated in
 * order and passed to its execute method. Print renders "f(a, b)". ToString nests the function and
 * its indexed arguments, while collect walks only the arguments. When any argument carries the
 * criteria flag, evaluate passes a different array to execute. Each criteria argument becomes a
 * triple: the preceding argument's value, the criteria value (parsed to a Double where possible),
 * and an operator char. Non-criteria arguments are then passed only as those references.
 */
package com.ralnoro.stress.parser.expression;

import com.ralnoro.stress.parser.IContext;
import com.ralnoro.stress.parser.IFunction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This represents an execution of a custom function.
 */
public class CallExpression extends AExpression {
  private AExpression func;
  private List<AExpression> args;

  public CallExpression(AExpression func, List<AExpression> args) {
    this.func = func;
    this.args = args;
  }

  /**
   * The buffer is threaded through each child, so each child's print appends to the text built so
   * far rather than returning a separate piece.
   */
  public String print(IContext fnContext, String buff) {
    buff = buff == null ? "" : buff;
    buff = func.print(fnContext, buff);
    buff += "(";
    for (int i = 0; i < args.size(); i++) {
      buff = args.get(i).print(fnContext, buff);
      if (i < args.size() - 1) {
        buff += ", ";
      }
    }
    buff += ")";
    return buff;
  }

  public String toString(Integer depth) {
    depth = depth != null ? depth : 0;
    String buff = "CALL:";
    buff += tab(depth) + "|--(FUNCTION)" + func.toString(depth + 1);
    for (int i = 0; i < args.size(); i++) {
      buff += tab(depth) + "|--(ARG[" + i + "])" + args.get(i).toString(depth + 1);
    }
    return buff;
  }

  public Object evaluate(IContext fnContext) {
    // A ClassCastException follows if the function expression yields anything other than an
    // IFunction.
    IFunction func = (IFunction) this.func.evaluate(fnContext);
    Object[] values = new Object[args.size()];
    List<Object> specialValues = new ArrayList<Object>(args.size() + 1);

    for (int i = 0; i < args.size(); i++) {
      // Plain arguments keep their positions in values, so a criteria argument can read the value
      // just before it.
      if (!args.get(i).getCriteriaType()) {
        values[i] = args.get(i).evaluate(fnContext);
      } else {
        // add the preceding arg as reference
        specialValues.add(values[i - 1]);
        
        Object value = args.get(i).evaluate(fnContext);
        char c = '=';
        
        // criteria given as a string, possibly prefixed by a comparison operator
        if (value instanceof String) {
          // s is the number of leading characters to strip; it starts at 1 for a one-character
          // operator.
          int s = 1;
          int n = 1;
          String stringValue = String.valueOf(value);
          c = stringValue.isEmpty() ? '=' : stringValue.charAt(0);
          // Only a leading character outside letters, digits, '?', '-' and '.' counts as an
          // operator; "abc", "5", "-5" or ".5" compare with '='.
          if (!Character.toString(c).matches("[A-Za-z0-9?.\\-]")) {
            // leading comparison operator
            try {
              // For example, with "<5" the second char '5' falls to default, so s stays 1, "5" is
              // kept, and c is '<'.
              char second = stringValue.charAt(1);
              // detect two-character comparison operator
              switch (second) {
                case '=':
                case '>':
                  c += second;
                  s=n+1;                      
                  break;
                default:
                  break;
              }
            } catch (StringIndexOutOfBoundsException e) {
              // expression value has only one character
              s = 0;
              // A lone operator such as ">" is kept whole as the string ">" and compared with '='.
              // An empty string also ends here and is added as "".
              c = '=';
            }
            stringValue = stringValue.substring(s);
          } else {
            s = 0;
            c = '=';
          }

          // use a number when the value parses as one, otherwise keep the string
          try {
            // Text such as "5" becomes 5.0; for example, "<5" finally adds 5.0 and then '<'.
            Double stringToNumber = Double.parseDouble(stringValue);
            specialValues.add(stringToNumber);
          } catch (NumberFormatException e) {
            specialValues.add(stringValue);
          } catch (NullPointerException e) {
            specialValues.add(stringValue);
          } 
         
          // The operator always follows the value, so the function receives reference, value and
          // operator in that order for each criteria argument.
          specialValues.add(c);
        } else { 
          // non-string criteria value is compared for equality
          specialValues.add(value);
          specialValues.add(c);
        }
      }
    }

    // Without criteria arguments the positional values go to the function unchanged.
    if (specialValues.isEmpty()) {
      return func.execute(values);
    } else {
      // For example, the arguments (x, a, criteria ">3") give [a, 3.0, '>']; x is not passed.
      values = specialValues.toArray();
      return func.execute(values);
    }
  }

  public List<AExpression> collect(Class<? extends AExpression> klass) {
    List<AExpression> hits = super.collect(klass);
    for (int i = 0; i < args.size(); i++) {
      hits.addAll(args.get(i).collect(klass));
    }
    return hits;
  }

  /**
   * Produces {"type":"CALL","func":...,"args":[...]}, with the arguments in their original order.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject obj = new JSONObject();
    obj.put("type", "CALL");
    obj.put("func", func.toJson());
    JSONArray array = new JSONArray();
    for (int i = 0; i < args.size(); i++) {
      array.put(args.get(i).toJson());
    }
    obj.put("args", array);
    return obj;
  }

  public Object getName() {
    return null;
  }
}
