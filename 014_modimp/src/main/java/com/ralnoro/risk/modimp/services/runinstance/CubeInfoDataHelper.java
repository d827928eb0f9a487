package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.text.Message;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Helper for generating a data set with information about a cube.
 */
public class CubeInfoDataHelper {
    
    /** The logger. */
    private static final Logger logger = Logger.getLogger(CubeInfoDataHelper.class);

    /**
     * The PropertyName column values for cube properties related to memory
     * usage.
     */
    private final static List<String> CUBINFO_FILE_SIZE_PROPERTY_NAME = Arrays.asList(
            "Number of Positions",
            "Number of Nodes",
            "Positions Size",
            "Levelizations Size",
            "Prices Size",
            "Market States Size",
            "Results Size");
    
    /** The columns from the cube info PROC that should be in the output data set. */
    private final static List<String> CUBINFO_KEEP_COLUMNS = Arrays.asList(
            "Name",
            "PropertyName",
            "PropertyValue");

    /**
     * Generates a data set based on the results of running the SAS procedure
     * cubeinfo.
     *
     * @param cubeDescWithPath
     *            the cube descriptor, with path.
     * @param outputDataSetName
     *            the name of the output data set. This should include the logical library name.
     * @param workspaceServiceInterface
     *            used to submit the SAS code that gets the cube information.
     * @throws MimInternalErrorException
     *             if any exception occurs when getting the information.
     */
    public static void generateCubeInfoDataSet(final String cubeDescWithPath, final String outputDataSetName,
            WorkspaceServiceInterface workspaceServiceInterface) throws MimInternalErrorException {
        // MessageFormat pattern: {0} is the quoted cube descriptor, {1} the output data set, {2}
        // the kept columns and {3} the property name filter. Literal braces or single quotes added
        // here would be read as format syntax.
        String cubeInfoCodeFmt =
                "proc hprisk\n"
                        + "     task = cubeinfo\n"
                        + "     cube = {0};\n"
                        + "\n"
                        + "     cubeinfo out = {1}(keep={2}\n"
                        + "                        where=(PropertyName in ({3})));\n"
                        + "run; quit;";

        // The keep list is space separated, as the SAS keep= option expects, e.g. "Name
        // PropertyName PropertyValue". The property names go through the SQL list helper so each
        // one is quoted for the in() clause.
        String sasCode = Message.format(cubeInfoCodeFmt, new Object[] {
            JdbcUtil.quote(cubeDescWithPath),
            outputDataSetName,
            StringUtils.join(CUBINFO_KEEP_COLUMNS, " "),
            SQLHelper.getStringListForSql(CUBINFO_FILE_SIZE_PROPERTY_NAME)});
        
        try {
            // Run the cube information step
            SubmitSASHelper sh = new SubmitSASHelper(workspaceServiceInterface, sasCode);
            // Any failure, checked or runtime, is wrapped in MimInternalErrorException so callers
            // see a single exception type; the cause is kept on the wrapper.
            sh.submitSASCode();
        } catch (Exception e) {
            logger.error("Failed to generate cube information data set for the cube descriptor " + cubeDescWithPath,
                    null);
            throw new MimInternalErrorException(MessageFormat.format(Messages.getString("CubeInfoDataHelper.Error.FailedToRunCubeInfo.fmt"), cubeDescWithPath), e);
        }
        
    }

    /**
     * Submits a PROC DELETE for the named data set. Failures are logged and swallowed, so this
     * never throws and can be used for cleanup after an earlier error.
     */
    public static void deleteDataSet(final String outputDataSetName,
    		WorkspaceServiceInterface workspaceServiceInterface) {
    	
    	  String cubeInfoCodeFmt =
                  "proc delete data={0};\n"
                  + "run;";

          String sasCode = Message.format(cubeInfoCodeFmt, new Object[] {outputDataSetName});
          
          try {
              // Run the delete step
              SubmitSASHelper sh = new SubmitSASHelper(workspaceServiceInterface, sasCode);
              sh.submitSASCode();
          } catch (Exception e) {
              // outputDataSetName must not be null here, or toUpperCase would throw from inside
              // the catch block.
              logger.error("Failed to delete the data set " + outputDataSetName.toUpperCase(), null);
          }

	}
}
