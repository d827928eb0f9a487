package com.ralnoro.risk.common.dimensions.options;

/**
 * Trace settings come in two kinds: run options held as ints in RUN_TRACE_OPTIONS order, and
 * static flags held as booleans in STATIC_TRACE_OPTIONS order.
 */
public interface RiskDimTraceOptions
{
	// ---------------------------------------------------
	// Internal constants needed for SAS program generation
	// ---------------------------------------------------

	/** The tag for the list of methods to trace */
	public static final String EXECLST    = "EXECLST";
	
	/** The tag for the list of variables to trace */
	public static final String VARLST    = "VARLST";
	
	/** The tag indicating whether trace is active */
	public static final String EXEC    = "EXEC";
	
	/** The tag indicating trace level */
	public static final String ELEVEL    = "ELEVEL";	
	
	/** The tag indicating starting index of iterations */
	public static final String ITERFROM    = "ITERFROM";
	
	/** The tag indicating ending index of iterations */
	public static final String ITERTO    = "ITERTO";
	
	/** The tag indicating only trace options is to be run */
	public static final String RUNONLY    = "RUNONLY";
	
	/** The tag indicating whether trace multi-threaded information */
	public static final String THREADS    = "THREADS";
	
	/** The tag indicating a particular thread that should be traced */
	public static final String THREADN    = "THREADN";
	
	/** The option tags we recognize for trace */
	public static final String[] RUN_TRACE_OPTIONS = {
		EXEC,
		ELEVEL,
		ITERFROM,
		ITERTO,
		RUNONLY,
		THREADS,
		THREADN
	};
	
	/** Setting trace "runonly" equal to true value */
	public static final int RUNONLY_TRUE             = 1;
	
	/** Setting trace "runonly" equal to false value */
	public static final int RUNONLY_FALSE            = 0;

	/** The index into the static program flags array to access whether to trace all risk factors */
	public static final String RFS = "RFS";

	/** The index into the static program flags array to access whether to trace models relationship */
	public static final String DEPS = "DEPS";

	/** The index into the static program flags array to access whether to trace project dependencies */
	public static final String ORDER = "ORDER";

	/** The index into the static program flags array to access whether to trace transsolve SAS program */
	public static final String TRANSM = "TRANSM";

	/** The index into the static program flags array to access whether to trace price SAS program */
	public static final String PRICE = "PRICE";

	/** The index into the static program flags array to access whether to trace the isas files required */
	public static final String INPUT = "INPUT";

	/** The index into the static program flags array to access whether to print the SAS submit */
	public static final String SUBMIT = "SUBMIT";

	/** The index into the static program flags array to access whether to print the SAS SetVars */
    public static final String SETVARS = "SETVARS";

	/** The index into the static program flags array to access whether to list the model */
	public static final String LISTMODEL = "LISTMODEL";

	/** The array containining our static trace configuration options */
	public static final String[] STATIC_TRACE_OPTIONS =
	{
			RFS,
			DEPS,
			ORDER,
			TRANSM,
			PRICE,
			INPUT,
			SUBMIT,
			SETVARS,
			LISTMODEL
	};

	/** The maximum size of the flow parameters array */
	public static final int MAX_FLOW_COUNT = 7;

	/**
	 * Sets our list of methods we we'd like to trace.
	 * @param methodList The list of methods to trace
	 */
	public abstract void setMethodList(String[] methodList);

	/**
	 * Gets the list of methods we'd like to trace.
	 * @return String array of methods to trace
	 */
	public abstract String[] getMethodList();

	/**
	 * Set the variable list to trace.
	 * @param variableList The list of variable names to set.
	 */
	public abstract void setVariableList(String[] variableList);
	
	/**
	 * Gets the variable list to trace.
	 * @return The array of variable names to traced.
	 */
	public abstract String[] getVariableList();	
	
	/**
	 * Sets a run method tracing option.
	 *
	 * @param key The name of the option to set
	 * @param value The value to set this option to
	 */
	public abstract void setRunOption(String key, int value);
	
	/**
	 * Gets a run method tracing option.
	 *
	 * @param key The name of the option to get
	 * @return the value associated with the given key
	 */	
	public abstract int getRunOption(String key);
	
	/**
	 * Sets the run flow parameters for this analysis.  Values in this array would have the same ordering as
	 * the value in the RUN_TRACE_OPTIONS array.
	 *
	 * @param runOptions The array of run options, whose index into flowParameters represents the option value
	 */
	public abstract void setRunOptions(int[] runOptions);

	/**
	 * Gets the run flow parameters for this analysis.  Values in this array would have the same ordering as
	 * the value in the RUN_TRACE_OPTIONS array.
	 *
	 * @return the array of run options, whose index into flowParameters represents the option value
	 */
	public abstract int[] getRunOptions();

	/**
	 * Sets a static method tracing option.
	 *
	 * @param key The name of the option to set
	 * @param value The value to set this option to
	 */
	public abstract void setStaticOption(String key, boolean value);

	/**
	 * Gets a static method tracing option.
	 *
	 * @param key The name of the option to get
	 * @return the value associated with the given key
	 */
	public abstract boolean getStaticOption(String key);

	/**
	 * Sets the static flow parameters for this analysis.  Values in this array would have the same ordering as
	 * the value in the STATIC_TRACE_OPTION array.
	 *
	 * @param staticOptions The array of static options, whose index into flowParameters represents the option value
	 */
	public abstract void setStaticOptions(boolean[] staticOptions);

	/**
	 * Gets the static flow parameters for this analysis.  Values in this array would have the same ordering as
	 * the value in the STATIC_TRACE_OPTION array.
	 *
	 * @return the array of static options, whose index into flowParameters represents the option value
	 */
	public abstract boolean[] getStaticOptions();

	/** Sets the value for run only trace options
	 *     1 - sets trace options to be run only
	 *     0 - sets trace options to be run along side other options
     */
	public abstract void setRunOnly(int runonly);
	
	/** Returns false if the "runonly" trace option is set to 0 (not only trace options will be sent)
	 *   otherwise returns true.
	 */
	public abstract boolean isRunOnly();

	/**
	 * Special method to return the SAS Code string of options to be run as trace options.
	 *
	 * @return the clean SAS code string
	 */
	public abstract String getTraceOptionsSASCode();
}
