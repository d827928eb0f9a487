/*
 * Generates SAS code that runs user libname setup through a Lua REST module, or an empty string
 * when the directory service has no non-blank user libname statements. The generated code sets a
 * log_level macro variable, then runs a Lua block that stores the REST URL and session cookie as
 * macro variables, sets the work group unless _submit_in_mip_ is 1, and writes the fetched libname
 * code to a temporary fileref. That fileref is included and cleared, and _mip_user_libname_setup_
 * is set to 1, so later runs in the same SAS session write an empty file instead.
 */
package com.ralnoro.risk.modimp.codegen.util;

import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.text.Message;

import org.apache.commons.lang3.StringUtils;

/**
 * This is a helper class for generating a call to the Lua REST Service to run a user libname setup.
 */
public class UserLibnameCodeGenHelper
  {
    /**
     * directoryService must not be null; debugOn chooses log_level 3, otherwise 1, and this line
     * is placed before the generated Lua call.
     */
    public static String generateUserLibnamesCode(DirectoryService directoryService, String workGroupName, boolean debugOn)
      {
        String sasCode = "";
        if(directoryService.getUserLibnameStatements() == null || StringUtils.isBlank(directoryService.getUserLibnameStatements().getCode()))
          return(sasCode);

        // Set the user libname log_level, default to 1
        String logLevel = "";
        if(debugOn)
          logLevel = "%let log_level = 3;\n";
        else
          logLevel = "%let log_level = 1;\n";

        // Generate code to call lua service to setup user libnames
        sasCode = logLevel + generateRestCallCode(workGroupName);

        return(sasCode);
      }

    /**
     * The work group name is passed through CodeGenUtils.singleQuote and placed into the Lua call
     * to rest.set_work_group.
     */
    private static String generateRestCallCode(String workGroupName)
      {
        // {0} is the only placeholder in this template; when setup has already run, the Lua branch
        // writes an empty string to the fileref so the %inc still has a file to include.
        String codeFmt = "%global url session_cookie _mip_user_libname_setup_;\n"
            + "filename _mipulib temp;\n"
            + "proc lua restart;\n"
            + "submit;\n"
            + "   local rest = require \"sas.risk.modimp.rskmimpl_rest_service\"\n"
            + "   local utils=require \"risk.common.rest_utils\"\n\n"
            + "   sas.gsymput(\"url\", rest.mip_url)\n"
            + "   sas.gsymput(\"session_cookie\", rest.mip_cookie)\n\n"
            + "   --Only perform user defined library setup once per sas session\n"
            + "   local user_libnames_setup = sas.symgetn(\"_mip_user_libname_setup_\")\n"
            + "   if not user_libnames_setup or user_libnames_setup ~= 1 then\n\n"
            + "       --Only perform work group setup if the code is run outside of MIP\n"
            + "       local submit_in_mip = sas.symgetn(\"_submit_in_mip_\")\n"
            + "       if not submit_in_mip or submit_in_mip ~= 1 then\n"
            + "           local pass = rest.set_work_group({0})\n"
            + "       end\n\n"
            + "       local pass, user_libnames = rest.get_user_defined_libnames()\n"
            + "       if pass then\n"
            + "           utils.write_fileref(\"_mipulib\", user_libnames)\n"
            + "       end\n"
            + "   else\n"
            + "       utils.write_fileref(\"_mipulib\", \"\")\n"
            + "   end\n"
            + "endsubmit;\n"
            + "run; quit;\n\n"
            + "proc lua terminate; run;\n\n"
            + "%inc _mipulib /nosource2;\n"
            + "filename _mipulib clear;\n"
            + "/*Mark user defined library setup complete*/\n"
            + "%let _mip_user_libname_setup_=1;\n";
        String sasCode = Message.format(codeFmt, new Object[] { CodeGenUtils.singleQuote(workGroupName) });
        return sasCode;
      }

  }
