/*
 * Builds, as one string, SAS code that loads a model group run's results. genCode first checks
 * each output-variable hierarchy against the project and caches its line items. It then emits
 * three stages in order: a cards data set per hierarchy with member names by level and the line
 * item key; a data step that renames levels and maps members to output variable names; and a
 * hash-lookup data step that splits out_lib.results into loadable and nonloadable rows. The stages
 * share the per-hierarchy maps, so each one depends on the ones before it. colNameOverrides is
 * only filled at the end of genCode.
 */
package com.ralnoro.stress.rest.services.model_group;

import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.ModelGroup.HierOutVars;
import com.ralnoro.stress.rest.reps.ModelGroup.OutputVarMapping;
import com.ralnoro.stress.rest.reps.ModelGroupRun;
import com.ralnoro.stress.rest.services.IHierarchyService;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CodeGenForLoadResults
{
    private ModelGroupRun                           run;
    private ModelGroup                              mg;
    private Hierarchy                               entityHierarchy;
    private Scenario                                scen;

    /**
     * The linked maps keep the order of mg.getOutputVars(), so hier1, hier2, … and every generated
     * block follow that order.
     */
    private Map<Integer,HierOutVars>                hierKeyToOutVars                    = new LinkedHashMap<Integer,HierOutVars>();
    private Map<Integer,Hierarchy>                  hierKeyToHier                       = new LinkedHashMap<Integer,Hierarchy>();
    private Map<Integer,List<HierarchyLineItem>>    hierKeyToLis                        = new LinkedHashMap<Integer,List<HierarchyLineItem>>();
    private Map<Integer,String>                     hierKeyToHierDs                     = new LinkedHashMap<Integer,String>();
    private Map<Integer,List<String>>               hierKeyToHashKeyColNames            = new LinkedHashMap<Integer,List<String>>();
    private Map<Integer,String>                     hierKeyToLiKeyCol                   = new LinkedHashMap<Integer,String>();
    /**
     * Read only by key, so a plain HashMap is enough; index i holds the longest member name found
     * at depth i.
     */
    private Map<Integer,List<Integer>>              hierKeyToLevelMemberNameMaxLength   = new HashMap<Integer,List<Integer>>();
    private Map<String,String>                      colNameOverrides                    = new HashMap<String,String>();


    public CodeGenForLoadResults(ModelGroupRun run, ModelGroup mg, Hierarchy entityHierarchy, Scenario scen)
    {
        this.run                = run;
        this.mg                 = mg;
        this.entityHierarchy    = entityHierarchy;
        this.scen               = scen;
    }

    /**
     * Throws StressException, naming the hierarchy and its version, if an output-variable
     * hierarchy is not among the project's hierarchy keys. The stages must run in this order
     * because each reads maps that the previous one fills.
     */
    public String genCode()
    {
        IHierarchyService hierService = (IHierarchyService)BeanGetter.getBean("hierarchyService");
        List<Integer> hierKeysUsedByProject = hierService.listHierarchyKeys(run.getProjectKey());
        for (HierOutVars outvars : mg.getOutputVars())
        {
            int hierKey = outvars.getHierarchyId();
            Hierarchy hier = hierService.getHierarchy(hierKey);
            if (!hierKeysUsedByProject.contains(hierKey))
                throw new StressException("services.modelgroup.hierarchy.not.in.project.fmt.txt", new Object[] {hier.getName(), hier.getVersion()});
            hierKeyToOutVars.put(hierKey, outvars);
            hierKeyToHier.put(hierKey, hier);

            List<HierarchyLineItem> lis = hierService.listHierarchyLineItems(hierKey);
            hierKeyToLis.put(hierKey,lis);
        }

        // macro that tests whether a variable exists in a data set
        String code = "";
        // The macro resolves to 0 when the data set cannot be opened, and otherwise to the
        // variable's position from varnum, which is 0 when the variable is absent.
        code += "%macro sst_varexists(ds, var); \n" +
                "  %local dsid rc; \n"  +
                "  %let dsid=%sysfunc(open(&ds,is)); \n"  +
                "  %if &dsid EQ 0 %then %do; \n"  +
                "      0 \n"  +
                "  %end; \n"  +
                "  %else %do; \n"  +
                "      %sysfunc(varnum(&dsid,&var)) \n"  +
                "      %let rc=%sysfunc(close(&dsid)); \n"  +
                "  %end; \n"  +
                "%mend; \n\n\n";

        code += box("   ---   Model Group results loading code   ---   ");

        code += "\n\n" + box("Create hierarchy data sets containing level member names and likey for each line item.");
        code += "\n" + createHierDataSets();

        code += box("Change the hierarchy data sets so that they can be used by the\n" +
                    " data step hashing algorithm.\n" +
                    "Map hierarchy level names to result data set column names and \n" +
                   "line item member name to output measure name for the hierarchies.");
        code += doMapping();

        code += box("Create two data sets\n" +
                    "  - one that contains results that map to a line item crossing \n" +
                    "    across all given hierarchies (these are loadable by the midtier)\n" +
                    "  - and one that contains result values not mapped to a line item crossing\n" +
                    "    (these are not loadable by the midtier)");
        code += createLoadableDataSet();

        return code;
    }

    private String createHierDataSets()
    {
        StringBuilder sb = new StringBuilder();

        int hier_num = 1;
        for (Map.Entry<Integer,List<HierarchyLineItem>> entry : hierKeyToLis.entrySet())
        {
            int hierKey = entry.getKey();
            String hierds = "hier" + hier_num;
            hierKeyToHierDs.put(hierKey, hierds);
            List<Integer> maxMemberLens = new ArrayList<Integer>();
            hierKeyToLevelMemberNameMaxLength.put(hierKey, maxMemberLens);
            Hierarchy hier = hierKeyToHier.get(hierKey);

            sb.append(box(hierds + "=Hierarchy '" + hier.getName() + "' level member names and likey for each line item"));
            sb.append("data " + hierds).append(";\n");
            sb.append("  length ");

            HierOutVars outvars = hierKeyToOutVars.get(hierKey);
            // There is one level per classification variable, plus one more for the
            // output-variable member when mappings exist; for example, 2 classification variables
            // and some mappings give _level1.._level3.
            int levelCount = outvars.getClassificationVarNames().size() + (outvars.getOutputVarMappings().size() == 0 ? 0 : 1);
            String inputs = "";
            for (int level_num = 1; level_num <= levelCount; level_num++)
            {
                sb.append("_level" + level_num + " ");
                inputs += "\n  _level" + level_num + " : $char.";
            }

            String likeyCol = "_likey_" + hierds;
            hierKeyToLiKeyCol.put(hierKey, likeyCol);
            // The level columns get $1024 and the key column $32. The dsd comma input, with
            // datalines4 ended by ";;;;", lets member names hold commas and semicolons when
            // quoted.
            sb.append("$1024   " + likeyCol + " $32;\n" +
                      "  infile cards dsd delimiter=',';\n" +
                      "input " + inputs + "  " + likeyCol + " : $char.;\n" +
                      "datalines4;\n");

            Map<String,HierarchyLineItem> likeyToLi = new HashMap<String,HierarchyLineItem>();
            for (HierarchyLineItem li : entry.getValue())
                likeyToLi.put(li.getLiKey(), li);

            List<String> memberNames = new ArrayList<String>();
            for (HierarchyLineItem li : entry.getValue())
            {
                // Only line items whose level number equals levelCount become rows. Walking up
                // parent keys until a null parent, then reversing, gives root-first names; for
                // example, item B under root A yields 'A','B','likeyB'.
                if (levelCount == li.getLevelNum())
                {
                    // collect the member names from this line item up to the root
                    memberNames.clear();
                    String likey = li.getLiKey();
                    while(true)
                    {
                        HierarchyLineItem curLi = likeyToLi.get(likey);
                        memberNames.add(curLi.getMemberName());
                        likey = curLi.getParentLiKey();
                        if (likey == null)
                            break;
                    }
                    Collections.reverse(memberNames);

                    for (int i = 0; i < memberNames.size(); i++)
                    {
                        String member = memberNames.get(i);
                        // Tracks the longest name at each depth so that genColumnLengths can size
                        // the matching hash key columns.
                        setLen(maxMemberLens, i, member);
                        if (i != 0)
                            sb.append(',');
                        sb.append("'").append(doubleQuote(member)).append("'");
                    }
                    sb.append(",'" + doubleQuote(li.getLiKey()) + "'");
                    sb.append("\n");
                }
            }

            sb.append(";;;;\n" +
                      "run;\n\n\n");

            hier_num++;
        }

        return sb.toString();
    }

    /**
     * Grows maxLens with zeros until index is valid, then keeps the larger length. For example, []
     * with index 1 and "Bank" becomes [0,0], then [0,4].
     */
    private static void setLen(List<Integer> maxLens, int index, String memberName)
    {
        while(true)
        {
            if (index > maxLens.size()-1)
                maxLens.add(0);
            else
                break;
        }

        maxLens.set(index, Math.max(maxLens.get(index), memberName.length()));
    }

    private String doMapping()
    {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<Integer,HierOutVars> entry : hierKeyToOutVars.entrySet())
        {
            int hierKey = entry.getKey();
            HierOutVars outvars = entry.getValue();
            hierKeyToHashKeyColNames.put(hierKey, new ArrayList<String>());

            List<String> classVarColNames = outvars.getClassificationVarNames();
            Map<String,String> levelNameToColumn = new LinkedHashMap<String,String>();
            // A level gets a rename only when its classification column name differs
            // case-insensitively from "_levelN". Only renamed columns are recorded as hash key
            // columns.
            for (int i = 1; i <= classVarColNames.size(); i++)
            {
                String levelName = "_level" + i;
                String classVarColName = classVarColNames.get(i-1);
                if (!levelName.equalsIgnoreCase(classVarColName))
                    levelNameToColumn.put(levelName, classVarColName);
            }

            String renameSyntax = "";
            if (levelNameToColumn.size() > 0)
            {
                // The rename is an option on the output data set, so inside the step the columns
                // keep their _levelN names; for example, region and product give
                // "(rename=(_level1=region _level2=product ))".
                renameSyntax = "(rename=(";
                for (String from : levelNameToColumn.keySet())
                {
                    String to = levelNameToColumn.get(from);
                    renameSyntax += from + "=" + to + " ";
                    hierKeyToHashKeyColNames.get(hierKey).add(to);
                }
                renameSyntax += "))";
            }

            String hierDs = hierKeyToHierDs.get(hierKey);
            Hierarchy hier = hierKeyToHier.get(hierKey);
            sb.append("\n" + box("Do mapping for hierarchy '" + hier.getName() + "'"));
            sb.append("data " + hierDs).append(renameSyntax).append(";\n");
            sb.append("  set ").append(hierDs).append(";\n");

            List<OutputVarMapping> outvarMappings = outvars.getOutputVarMappings();
            if (outvarMappings != null && outvarMappings.size() > 0)
            {
                sb.append("  length outputvariable $32;\n");
                hierKeyToHashKeyColNames.get(hierKey).add("outputvariable");

                // The member level is the one after the renamed levels; with two renamed levels it
                // is _level3. Mapped names are upper-cased to match the upcase applied to result
                // rows later.
                int outvarLevel = levelNameToColumn.size() + 1;
                for (OutputVarMapping map : outvarMappings)
                    sb.append("  if _level" + outvarLevel + "='" + doubleQuote(map.getMemberName()) + 
                              "' then outputvariable='" + doubleQuote(map.getVarName().toUpperCase()) + "';\n");
                sb.append("  drop _level" + outvarLevel + ";\n");
            }

            sb.append("run;\n\n");
        }
        
        return sb.toString();
    }

    /**
     * Doubles single quotes so that the text fits inside a SAS single-quoted literal; for example,
     * O'Neil becomes O''Neil.
     */
    private static String doubleQuote(String s)
    {
        return s.replace("'", "''");
    }

    private static String commentText(String s)
    {
        return s == null ? null : s.replace("*/", "* /");
    }

    public String getOutLibAssignment()
    {
        // Also used as the first statement of the loadable data step, so OUT_LIB points at the
        // run's output directory there as well.
        return "libname OUT_LIB '" + doubleQuote(run.getOutputDir()) + "';\n";
    }

    private String createLoadableDataSet()
    {
        String code = getOutLibAssignment();

        String moreLoadableCols = "";
        if (scen != null)
            moreLoadableCols += " _scenario_name";
        for (int hierKey : hierKeyToHier.keySet())
        {
            moreLoadableCols += " " + hierKeyToLiKeyCol.get(hierKey);
        }

        // loadable_data keeps the measure columns, the scenario and line item key columns, and
        // property_id only when out_lib.results has it. nonloadable_data keeps every column except
        // rc. The column lengths are emitted before the set statement.
        code += "data  " +
                "loadable_data(keep=measure_date period_type measure_value _entity_likey" + moreLoadableCols +
                " %sysfunc(ifc(%sst_varexists(out_lib.results, property_id) ne 0, " + "property_id ," + ")))  \n" +
                "      out_lib.nonloadable_data(drop=rc);\n" +
                genColumnLengths() +
                "  set out_lib.results(rename=(evaldate=measure_date value=measure_value));\n\n" +
                "  format measure_date nldate.;\n" +
                "  outputvariable=upcase(outputvariable); /* cause hashmap to do case-insensitive compares on output variable names */\n\n" +
                "  length period_type _entity_likey ";

        if (scen != null)
            code += "_scenario_name ";

        for (String likeyCol : hierKeyToLiKeyCol.values())
            code += likeyCol + " ";
        code += "$32;\n" +
                "  period_type='" + doubleQuote(String.valueOf(mg.getPeriodType())) + "';\n" +
                "  _entity_likey='" + doubleQuote(String.valueOf(run.getEntityLIKey())) + "';\n";

        if (scen != null)
            code += "  _scenario_name='" + doubleQuote(String.valueOf(scen.getName())) + "';\n";

        // Each hash is declared once, on the first row, and loads its hierN data set keyed by that
        // hierarchy's mapped columns, returning its line item key column.
        code += "  if _n_ = 1 then do;   /* only do this once */\n" +
                "  /* declare a hash for each hierarchy to find each likey */\n";
        String hashes = "";
        String finds = "";
        List<String> foundVars = new ArrayList<String>();
        for (Map.Entry<Integer,String> entry : hierKeyToHierDs.entrySet())
        {
            Integer hierKey = entry.getKey();
            Hierarchy hier = hierKeyToHier.get(hierKey);
            String hierDs = entry.getValue();
            String hashName = "hash_" + hierDs;

            hashes += "    /* Create a hash for hierarchy '" + commentText(hier.getName()) + "'. */\n" +
                       "    declare hash " + hashName + "(dataset:'" + hierDs + "');\n" +
                       "    rc = " + hashName + ".defineKey(";
            for (String col : hierKeyToHashKeyColNames.get(hierKey))
                hashes += "'" + doubleQuote(col) + "', ";
            // Strips the trailing ", " left after the last key column name.
            hashes = hashes.substring(0, hashes.length() - 2);
            String outLikey = hierKeyToLiKeyCol.get(hierKey);
            hashes += ");\n" +
                      "    rc = " + hashName + ".defineData('" + outLikey + "');\n" +
                      "    rc = " + hashName + ".defineDone(); /*load the hash with the data set */\n" +
                      "    call missing(" + outLikey + ");  /* get rid of uninitialized variable note */\n";


            String foundVar = "found_" + hashName;
            foundVars.add(foundVar);
            // find() returns 0 on a match and fills that hierarchy's line item key column for the
            // current row.
            finds += "  " + foundVar + "=" + hashName + ".find();\n";
        }

        code += hashes;
        code += "  end;\n\n";

        code += finds;

        
        // A row is loadable only when every hierarchy's find returned 0; a miss in any one
        // hierarchy sends it to out_lib.nonloadable_data.
        code += "  if ";
        for (int i = 0; i < foundVars.size(); i++)
        {
            if (i != 0)
                code += " and ";
            code += foundVars.get(i) + "=0";
        }
        code += " then\n" +
                "    output loadable_data;\n" +
                "  else\n" +
                "    output out_lib.nonloadable_data;\n" +
                "run;\n\n";


        // Maps each generated key column to a readable name: each hierarchy key column gets its
        // hierarchy's name, _entity_likey gets the entity hierarchy's name, and _scenario_name
        // gets "scenario_name".
        for (int hierKey : hierKeyToHier.keySet())
        {
            Hierarchy hier = hierKeyToHier.get(hierKey);
            String hierLikey = hierKeyToLiKeyCol.get(hierKey);
            colNameOverrides.put(hierLikey, hier.getName());
        }
        colNameOverrides.put("_entity_likey", entityHierarchy.getName());
        if (scen != null)
            colNameOverrides.put("_scenario_name", "scenario_name");

        return code;
    }

    /**
     * Emits a length for each hash key column. outputvariable gets $32, and any other column gets
     * the longest member name recorded at the same index. For example, [region, product,
     * outputvariable] with maxLens [6,12,…] gives $6, $12 and $32.
     */
    private String genColumnLengths()
    {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<Integer,List<String>> entry : hierKeyToHashKeyColNames.entrySet())
        {
            Integer hierKey = entry.getKey();
            List<Integer> maxLens = hierKeyToLevelMemberNameMaxLength.get(hierKey);
            List<String> cols = entry.getValue();

            for (int i = 0; i < cols.size(); i++)
            {
                String col = cols.get(i);
                if (col.equalsIgnoreCase("outputvariable"))
                    sb.append("  length outputvariable $32;\n");
                else
                    sb.append("  length " + col + " $" + maxLens.get(i) + "; /* max len in hier */\n");

            }
        }

        return sb.toString();
    }

    /**
     * Empty until genCode has run, since createLoadableDataSet fills it.
     */
    public Map<String,String> getColNameOverrides()
    {
        return colNameOverrides;
    }

    /**
     * Wraps the text with Utils.blockComment for the banner comments in the generated code.
     */
    private static String box(String s)
    {
        return Utils.blockComment(s);
    }
}
