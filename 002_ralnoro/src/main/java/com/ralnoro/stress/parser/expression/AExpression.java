/*
 * Abstract node of an expression tree: subclasses supply source-style printing, an indented debug
 * tree, evaluation against an IContext, and a JSON form. The no-argument print and toString pass
 * null to the abstract overloads, which subclasses read as "top level". Collect matches only this
 * node here, and composite subclasses add their children's hits. A criteria flag marks nodes that
 * CallExpression evaluates as criteria arguments.
 */
package com.ralnoro.stress.parser.expression;

import com.ralnoro.stress.parser.IContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Expression class
 */
public abstract class AExpression {
  
  /**
   * Defaults to false, so a node counts as a criteria argument only after setCriteriaType(true).
   */
  private boolean criteriaType = false;

  public String print() {
    return print(null, null);
  }

  public abstract String print(IContext fnContext, String subTree);

  public abstract Object getName();

  public String toString() {
    return toString(null);
  }

  public abstract String toString(Integer depth);

  public abstract Object evaluate(IContext fnContext);

  /**
   * Returns a newline plus depth+1 tabs, with null treated as 0; for example, depth 2 gives
   * "\n\t\t\t".
   */
  protected String tab(Integer depth) {
    String d = "\t";
    if (depth == null) {
      depth = 0;
    }
    for (int i = 0; i < depth; i++) {
      d += "\t";
    }
    return "\n" + d;
  }

  /**
   * The base match tests this node only, with isInstance, so subclasses of klass also match.
   */
  public List<AExpression> collect(Class<? extends AExpression> klass) {
    List<AExpression> hits = new ArrayList<AExpression>();
    if (klass.isInstance(this)) {
      hits.add(this);
    }
    return hits;
  }

  public abstract JSONObject toJson() throws JSONException;

  public String toJsonString() {
    try {
      return toJson().toString();
    } catch (JSONException e) {
      // Converts the checked JSONException to an unchecked one so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  public String toJsonString(int indentFactor) {
    try {
      return toJson().toString(indentFactor);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
  
  public void setCriteriaType(boolean criteriaType) {
    this.criteriaType = criteriaType;
  }
  
  public boolean getCriteriaType() {
    return this.criteriaType;
  }
}
