/*
 * Builds, as one string, a SAS program that loads a model group run's results and splits them into
 * two data sets: rows that match a line item in every output hierarchy, and all other rows.
 * genCode first checks each output hierarchy against the project's hierarchies and records it in
 * inherited maps. It then appends the hierarchy data sets, one mapping data step per hierarchy
 * from doMapping, and a final data step that looks up line item keys through hash objects.
 * doMapping must run before genCodeToCreateLoadableDataSet, because it fills
 * hierKeyToHashKeyColNames and outvarColumn, which that step and genColumnLengths read.
 * getColNameOverrides holds entries only after genCode has run.
 */
package com.ralnoro.stress.rest.services.model_group;

import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.ModelGroupRun;
import com.ralnoro.stress.rest.reps.VariableShock;
import com.ralnoro.stress.rest.services.HierarchyService;
import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CodeGenForLoadResults extends CodeGenBase
{
   private ModelGroupRun run;
   private ModelGroup mg;
   private Hierarchy entityHierarchy;

   private Scenario scen;
   private String shockName;
   /**
    * Per hierarchy key, the result columns used as hash keys, in classification-variable order;
    * doMapping fills it.
    */
   private Map<Integer, List<String>> hierKeyToHashKeyColNames = new LinkedHashMap<Integer, List<String>>();
   /**
    * Result column holding output variable names: the last classification column of a hierarchy
    * that has output variable mappings; when several hierarchies have mappings, the last one
    * processed wins.
    */
   private String outvarColumn;
   /**
    * Maps each generated column name to a display name; it is filled at the end of
    * genCodeToCreateLoadableDataSet.
    */
   private Map<String, String> colNameOverrides = new HashMap<String, String>();
   private Hierarchy measureHierarchy;

   
   public CodeGenForLoadResults(ModelGroupRun run, ModelGroup mg, Hierarchy entityHierarchy, Scenario scen)
   {
      super(mg, run.getDebug() != 0);
      this.run = run;
      this.mg = mg;
      this.entityHierarchy = entityHierarchy;
      this.scen = scen;
      
      // Only the first shock's name is kept; with no shocks, shockName stays null and the shock
      // and measure columns are left out of the generated code.
      List<VariableShock> shocks = run.getShocks();
      if (shocks != null && shocks.size() > 0)
      {
         // Only can load first shockName
         shockName = shocks.get(0).getShockName();
      }
      
      // The measure hierarchy is read here but is used only for the _measure_likey override when a
      // shock name exists.
      measureHierarchy = HierarchyService.hierarchyService.getHierarchy(HierarchyService.hierarchyService.getMeasureHierarchyKey());
   }

   public String genCode()
   {
      // Any output hierarchy that is not among the project's hierarchies aborts generation with a
      // StressException before any code is built.
      List<Integer> hierKeysUsedByProject = HierarchyService.hierarchyService.listHierarchyKeys(run.getProjectKey());
      for (ModelGroup.HierOutVars outvars : mg.getOutputVars())
      {
         int hierKey = outvars.getHierarchyId();
         Hierarchy hier = HierarchyService.hierarchyService.getHierarchy(hierKey);
         if (!hierKeysUsedByProject.contains(hierKey))
         {
            throw new StressException("services.modelgroup.hierarchy.not.in.project.fmt.txt",new Object[]{hier.getHierarchyName(), hier.getHierarchyName()});
         }
         hierKeyToOutVars.put(hierKey, outvars);
         hierKeyToHier.put(hierKey, hier);
      }

      // The SAS macro expands to 0 when the data set cannot be opened; otherwise it expands to the
      // variable's position from varnum, which is 0 when the variable is absent. It is used below
      // to keep property_id only if the results contain it.
      String code =
         "%macro sst_varexists(ds, var); \n" +
         "  %local dsid rc; \n" +
         "  %let dsid=%sysfunc(open(&ds,is)); \n" +
         "  %if &dsid EQ 0 %then %do; \n" +
         "      0 \n" +
         "  %end; \n" +
         "  %else %do; \n" +
         "      %sysfunc(varnum(&dsid,&var)) \n" +
         "      %let rc=%sysfunc(close(&dsid)); \n" +
         "  %end; \n" +
         "%mend; \n\n\n";
      code += box("   ---   Model Group results loading code   ---   ");

      code += "\n\n" + box("Create hierarchy data sets containing level member names and likey for each line item.\nThe line items are only those the user loading the results has access to.");
      code += "\n" + genHierDataSets();

      code += box(
         "Change the hierarchy data sets so that they can be used by the\n data step hashing algorithm.\n" +
         "Map hierarchy level names to result data set column names and \n" +
         "line item member name to output measure name for the hierarchies.");
      code += doMapping();

      code += box(
         "Create two data sets\n" +
         "  - one that contains results that map to a line item crossing \n" +
         "    across all given hierarchies (these are loadable by the midtier)\n" +
         "  - and one that contains result values not mapped to a line item crossing\n" +
         "    (these are not loadable by the midtier)");
      code += genCodeToCreateLoadableDataSet();
      
      return code;
   }


   /**
    * For each output hierarchy, emits a data step that renames the hierarchy data set's _levelN
    * columns to the classification column names. When output variable mappings exist, it also
    * rewrites line item member names in the last level to upper-cased output variable names.
    */
   private String doMapping()
   {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<Integer, ModelGroup.HierOutVars> entry : hierKeyToOutVars.entrySet())
      {
         int hierKey = entry.getKey();
         ModelGroup.HierOutVars outvars = entry.getValue();

         List<String> classVarColNames = outvars.getClassificationVarNames();
         // This is a copy, so later changes to this list do not alter the model group's own list.
         hierKeyToHashKeyColNames.put(hierKey, new ArrayList<String>(classVarColNames));

         Map<String, String> levelNameToColumn = new LinkedHashMap<String, String>();
         for (int i=0; i<classVarColNames.size(); i++)
         {
            // Level i+1 maps to the i-th classification column; for example, [REGION, PRODUCT]
            // gives _level1=REGION and _level2=PRODUCT.
            levelNameToColumn.put("_level"+(i+1), classVarColNames.get(i));
         }

         String s = "";
         for (String from : levelNameToColumn.keySet())
         {
            String to = levelNameToColumn.get(from);
            // Pairs whose names already match, ignoring case, are skipped; if every pair matches,
            // no rename option is emitted at all.
            if (!from.equalsIgnoreCase(to))
            {
               s += from+"="+to+" ";
            }
         }
         String renameSyntax = "";
         if (!s.isEmpty())
         {
            renameSyntax = "(rename=("+s+"))";
         }
         String hierDs = hierKeyToHierDs.get(hierKey);
         Hierarchy hier = hierKeyToHier.get(hierKey);

         sb.append("\n"+box("Do mapping for hierarchy '"+hier.getHierarchyName()+"'"));
         sb.append("data "+hierDs+";\n");
         sb.append("  set "+hierDs+renameSyntax+";\n");
         List<ModelGroup.OutputVarMapping> outvarMappings = outvars.getOutputVarMappings();
         if (outvarMappings != null && outvarMappings.size() > 0)
         {
            // The deepest level is taken as the output variable level, so mappings are applied to
            // the last classification column.
            int outvarLevel = classVarColNames.size();
            outvarColumn = classVarColNames.get(outvarLevel-1);
            for (ModelGroup.OutputVarMapping map : outvarMappings)
            {
               // The variable name is upper-cased to match the upcase applied to the results
               // column in the loading step, so hash lookups on it compare case-insensitively.
               sb.append("  if " + outvarColumn+"='"+doubleEachSingleQuote(map.getMemberName())+"' then " + outvarColumn +"='"+doubleEachSingleQuote(map.getVarName().toUpperCase()) +"';\n");
            }
         }
         sb.append("run;\n\n");
      }
      return sb.toString();
   }


   /**
    * Points OUT_LIB at the run's output directory, where results are read from and
    * nonloadable_data is written.
    */
   public String getOutLibAssignment()
   {
      return "libname OUT_LIB '"+doubleEachSingleQuote(run.getOutputDir())+"';\n";
   }

   /**
    * Generates the final data step. It reads out_lib.results, adds constant period, entity,
    * scenario and shock columns, and looks each row up in one hash per hierarchy to get its line
    * item key. It then splits the rows between work.loadable_data and out_lib.nonloadable_data and
    * records display names for the generated columns in colNameOverrides.
    */
   private String genCodeToCreateLoadableDataSet()
   {
      String code = getOutLibAssignment();

      // Add scenario, shock and hierarchy likey columns
      String moreLoadableCols = "";
      if (scen != null)
      {
         moreLoadableCols += " _scenario_name";
      }
      if (shockName != null)
      {
         moreLoadableCols += " _shock_name _measure_likey";
      }

      for (int hierKey : hierKeyToHier.keySet())
      {
         moreLoadableCols += " " + hierKeyToLiKeyCol.get(hierKey);
      }

      // loadable_data keeps only the listed columns; nonloadable_data keeps every column except
      // the hash return code rc.
      code +=
         "data  work.loadable_data(keep=measure_date period_type measure_value _entity_likey"+moreLoadableCols+" %sysfunc(ifc(%sst_varexists(out_lib.results, property_id) ne 0, property_id ,)))  \n" +
         "      out_lib.nonloadable_data(drop=rc);\n" +
         genColumnLengths() + 
         "  set out_lib.results(rename=(evaldate=measure_date value=measure_value));\n\n" +
            
         "  format measure_date nldate.;\n"+
         "  "+outvarColumn+"=upcase("+outvarColumn+"); /* cause hashing to do case-insensitive compares on output variable names */\n\n" +
            
         "  length period_type _entity_likey ";
         if (scen != null)
         {
            code +="_scenario_name ";
         }
         for (String likeyCol : hierKeyToLiKeyCol.values())
         {
            code+=likeyCol+" ";
         }
         if (shockName != null)
         {
            code+="_shock_name _measure_likey ";
         }
         // All of these character columns share the length $32.
         code+="$32;\n";
         code+=
            "  period_type='"+doubleEachSingleQuote(String.valueOf(mg.getPeriodType()))+"';\n"+
            "  _entity_likey='"+doubleEachSingleQuote(String.valueOf(run.getEntityLIKey()))+"';\n";
         if (scen != null)
         {
            code+= "  _scenario_name='"+doubleEachSingleQuote(scen.getName())+"';\n";
         }
         if (shockName != null)
         {
            // The shock name is written as a double-quoted literal through
            // Utils.fixupSasLiteralValue, unlike the single-quoted values above.
            code+= "  _shock_name=\""+ Utils.fixupSasLiteralValue(shockName)+"\";\n";
            code+= "  _measure_likey='_NEW_VALUE_';\n";
         }
            
         // Hash objects persist across data step iterations, so they are declared and loaded only
         // on the first row.
         code+="  if _n_ = 1 then do;   /* only do this once */\n  "+
            "/* declare a hash for each hierarchy to find each likey */\n"; 

         String hashes="";
         String finds="";
         List<String> foundVars = new ArrayList<String>();
         for (Map.Entry<Integer, String> entry : hierKeyToHierDs.entrySet())
         {
            Integer hierKey = entry.getKey();
            Hierarchy hier = hierKeyToHier.get(hierKey);
            String hierDs = entry.getValue();
            String hashName = "hash_"+hierDs;
            hashes +=
               "    /* Create a hash for hierarchy '"+hier.getHierarchyName()+"'. */\n"+
               "    declare hash "+hashName+"(dataset:'"+hierDs+"');\n"+
               "    rc = "+hashName+".defineKey(";
            for (String col : hierKeyToHashKeyColNames.get(hierKey))
            {
               hashes+="'"+col+"', ";
            }
            // Drops the trailing comma and space; for example, keys REGION and PRODUCT give
            // defineKey('REGION', 'PRODUCT').
            hashes = hashes.substring(0, hashes.length()-2);
            String outLikey = hierKeyToLiKeyCol.get(hierKey);
            hashes+=");\n"+
               "    rc = "+hashName+".defineData('"+outLikey+"');\n"+
               "    rc = "+hashName+".defineDone(); /*load the hash with the data set */\n"+
               "    call missing("+outLikey+");  /* get rid of uninitialized variable note */\n";
            String foundVar = "found_"+hashName;
            foundVars.add(foundVar);
            // find() looks up the current row's key columns and, on a hit, copies the line item
            // key into the data column. Its return code is kept per hierarchy for the test below.
            finds+="  "+foundVar+"="+hashName+".find();\n";
         }

         code+= hashes+
            "  end;\n\n";
         code+=finds;

         // Loadable rows have a value and were found in every hierarchy hash (find() returns 0 when found)
         code+="  if NOT missing(measure_value) and ";
         // For two hierarchies, this yields a condition of the form found_X=0 and found_Y=0,
         // joined after the missing-value test.
         for (int i=0; i<foundVars.size(); i++)
         {
            if (i != 0)
               code += " and ";
            code += foundVars.get(i)+"=0";
         }
         code+=
            " then\n    output work.loadable_data;\n"+
            "  else\n    output out_lib.nonloadable_data;\n"+
            "run;\n\n"+
            debugGenCopyDataSetToOutput("loadable_data")+"\n\n";

         // Maps each hierarchy's line item key column to that hierarchy's name.
         for (Integer hierKey : hierKeyToHier.keySet())
         {
            Hierarchy hier = hierKeyToHier.get(hierKey);
            String hierLikey = hierKeyToLiKeyCol.get(hierKey);
            colNameOverrides.put(hierLikey, hier.getHierarchyName());
         }

         colNameOverrides.put("_entity_likey", entityHierarchy.getHierarchyName());
         if (scen != null)
         {
            colNameOverrides.put("_scenario_name", "scenario_name");
         }
         if (shockName != null)
         {
            colNameOverrides.put("_shock_name", "shock_name");
            colNameOverrides.put("_measure_likey", measureHierarchy.getName());
         }
         return code;
   }
      
      
   /**
    * Emits one length statement per hash key column, using the hierarchy's longest member name at
    * that level. The statements are placed before the SET statement so these lengths apply when
    * results are read. The inherited list of maximum lengths must be in the same order as the key
    * columns.
    */
   private String genColumnLengths()
   {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<Integer, List<String>> entry : hierKeyToHashKeyColNames.entrySet())
      {
         Integer hierKey = entry.getKey();
         List<Integer> maxLens = hierKeyToLevelMemberNameMaxLength.get(hierKey);
         List<String> cols = entry.getValue();
         for (int i=0; i<cols.size(); i++)
         {
            String col = cols.get(i);
            sb.append("  length "+col+" $"+maxLens.get(i)+"; /* max len in hier */\n");
         }
      }
      return sb.toString();
   }

   /**
    * Returns the live map rather than a copy; it is empty until genCode has run.
    */
   public Map<String, String> getColNameOverrides()
   {
      return colNameOverrides;
   }

}
