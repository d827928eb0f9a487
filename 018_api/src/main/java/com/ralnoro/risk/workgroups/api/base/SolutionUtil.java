/*
 * Decides whether a solution matches a search string or another solution. Id and name are compared
 * for any BaseAttributes. Directory name and twelve-byte code are also compared when the objects
 * are SolutionSummaryAttributes. Every comparison goes through isEquals, which trims and ignores
 * case. getSolution walks an iterator and returns the first solution that the string form of
 * isMatch accepts.
 */
package com.ralnoro.risk.workgroups.api.base;

import java.util.Iterator;

public class SolutionUtil
{

    /**
     * Same steps as isMatch(String, BaseAttributes).
     */
    public static boolean isMatch173 (String item,  BaseAttributes solution)
    {
       if (solution == null) return false;
       if ((item == null) || (item.trim().length() == 0)) return false;
       
       /* Test for equality in the following order: Id, name, directoryName, twelve byte.
        * The comparison ignores case.
        */
       if (isEquals  (item, solution.getId ())) return true;
       if (isEquals  (item, solution.getName ())) return true;

       SolutionSummaryAttributes sb = 
          (solution instanceof SolutionSummaryAttributes  ? (SolutionSummaryAttributes)solution : null);

       if (sb == null) return false;
       
       if (isEquals  (item, sb.getDirectoryName ())) return true;
       if (isEquals  (item, sb.getTwelveByte ())) return true;
       
       return false;
    }
    /**
     * Fields are tried in the order id, name, directory name, twelve-byte code, and the first one
     * that agrees wins. For a plain BaseAttributes only id and name are tried. For example, the
     * item ' ABC ' matches a directory name of 'abc'. A null or blank item is rejected first, so
     * isEquals never compares two nulls here.
     */
    public static boolean isMatch (String item,  BaseAttributes solution)
    {
       if (solution == null) return false;
       if ((item == null) || (item.trim().length() == 0)) return false;
       
       /* Test for equality in the following order: Id, name, directoryName, twelve byte.
        * The comparison ignores case.
        */
       if (isEquals  (item, solution.getId ())) return true;
       if (isEquals  (item, solution.getName ())) return true;

       SolutionSummaryAttributes sb = 
          (solution instanceof SolutionSummaryAttributes  ? (SolutionSummaryAttributes)solution : null);

       if (sb == null) return false;
       
       if (isEquals  (item, sb.getDirectoryName ())) return true;
       if (isEquals  (item, sb.getTwelveByte ())) return true;
       
       return false;
    }

    /**
     * True when any one matching pair agrees. A pair where both values are null does not
     * count as agreeing.
     */
    public static boolean isMatch (BaseAttributes a, BaseAttributes b)
    {
       if ((a == null) || (b == null)) return false;
       
       // Checking a's value for null first keeps isEquals from reporting two nulls as equal. A
       // null on b's side alone is already false in isEquals.
       if ((a.getId () != null) && isEquals  (a.getId (), b.getId ())) return true;
       if ((a.getName () != null) && isEquals  (a.getName (), b.getName ())) return true;
 
       SolutionSummaryAttributes sa = 
           (a instanceof SolutionSummaryAttributes  ? (SolutionSummaryAttributes)a : null);
       SolutionSummaryAttributes sb = 
          (b instanceof SolutionSummaryAttributes  ? (SolutionSummaryAttributes)b : null);
 
       // When either side is not a SolutionSummaryAttributes, only the id and name checks above
       // count.
       if ((sa == null) || (sb == null)) return false;
       
       if ((sa.getDirectoryName () != null) && isEquals  (sa.getDirectoryName (), sb.getDirectoryName ())) return true;
       if ((sa.getTwelveByte () != null) && isEquals  (sa.getTwelveByte (), sb.getTwelveByte ())) return true;
       
       return false;

    }
    

    /**
     * Same steps as getSolution, calling isMatch173 for each element.
     */
    public static SolutionDetailAttributes getSolution173 (Iterator <SolutionDetailAttributes> solutions, String twelveByesId)
    {
       if ((twelveByesId == null) || (twelveByesId.trim().length() == 0))  return null;
       if (solutions == null)  return null;
       
       twelveByesId = twelveByesId.trim();
       
       for (;solutions.hasNext();)
       {
           SolutionDetailAttributes sta = solutions.next ();
           
           if (isMatch173 (twelveByesId, sta)) return sta;
       }
       
       return null;
               
    }
    
    /**
     * The trimmed key may match id, name, directory name or twelve-byte code, not only the code.
     * The first match in iteration order is returned. A blank key, a null iterator or no match
     * gives null, and a null element is skipped because isMatch rejects it.
     */
    public static SolutionDetailAttributes getSolution (Iterator <SolutionDetailAttributes> solutions, String twelveByesId)
    {
       if ((twelveByesId == null) || (twelveByesId.trim().length() == 0))  return null;
       if (solutions == null)  return null;
       
       twelveByesId = twelveByesId.trim();
       
       for (;solutions.hasNext();)
       {
           SolutionDetailAttributes sta = solutions.next ();
           
           if (isMatch (twelveByesId, sta)) return sta;
       }
       
       return null;   
    }
    

    /**
     * Two nulls count as equal and a single null as not equal. Otherwise both values are trimmed
     * and compared ignoring case, so 'Abc ' equals ' aBC'.
     */
    protected static boolean isEquals (String a, String b)
    {
       if (a == null && b == null) return true;
       
       if (a == null || b == null) return false;
       
       a = a.trim ();
       b = b.trim ();
       
       return a.equalsIgnoreCase (b);
    }

}
