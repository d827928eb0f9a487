package com.ralnoro.stress.util;

import com.ralnoro.commons.rest.util.RestException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * Aspect to implement logging for public API calls.
 */
@EnableAspectJAutoProxy
@Configurable
@Aspect
public class EntryPointAspect {
	private static final String ARROWS_CALL = "==>";
	private static final String ARROWS_RETURN = "<==";

	/**
	 * Only calls into the rest controller and services packages are wrapped; every other bean runs
	 * without this aspect.
	 */
	@Around("execution(* com.ralnoro.stress.rest.controller.*.*(..)) || execution(* com.ralnoro.stress.rest.services.*.*(..))")
	public Object logAround(ProceedingJoinPoint pjp) throws Throwable {
		// We need a Log wrapper for the target class before we can check if it is enabled
		Log log = null;
		// Target is null for static join points, so no logger can be built and nothing is logged
		// for them.
		Class targetClass = null;
		Object target = pjp.getTarget();
		if (target != null) {
			targetClass = target.getClass();
			log = LogFactory.getLog(targetClass);
		}
		boolean doLog = log != null && log.isDebugEnabled();
		boolean doTiming = false;
		long start = 0;
		String executingMethod = null;
		if (doLog) {
			// Timing is only measured at trace level, so the clock is never read when just debug
			// is on.
			doTiming = log.isTraceEnabled();
			executingMethod = pjp.getSignature().getName();
			// Argument strings are only built when debug is enabled, because walking annotations
			// by reflection costs something on every call.
			log.debug(ARROWS_CALL + ' ' + executingMethod + '(' + argsToString(pjp, targetClass, executingMethod) + ')');
			if (doTiming) {
				start = System.currentTimeMillis();
			}
		}
		try {
			Object o = pjp.proceed();
			if (doLog) {
				String value;
				// Collections and arrays are prefixed with their size, for example "3 items: [a,
				// b, c]"; an empty one prints as "[]".
				if (o instanceof Collection) {
					Collection col = (Collection) o;
					if (col.size() == 0) {
						value = "[]";
					} else {
						value = col.size() + " items: " + o.toString();
					}
				} else if (o instanceof Object[]) { // See if we're returning an object array
					Object[] oa = (Object[]) o;
					if (oa.length == 0) {
						value = "[]";
					} else {
						value = oa.length + " items: " + Arrays.toString((Object[]) o);
					}
				} else {
					value = String.valueOf(o);
				}
				// The elapsed time is wall-clock milliseconds from just before proceed, for
				// example "(12ms) ".
				String timing = doTiming ? "(" + (System.currentTimeMillis() - start) + "ms) " : "";
				log.debug(timing + ARROWS_RETURN + ' ' + executingMethod + " returned: " + value); // Capture the return value
			}
			return o;
		} catch (Throwable t) {
			if (doLog) {
				String msg = t.getMessage(); // Capture exception description
				// A RestException may carry an Error whose text is more detailed than the
				// exception message, so that text is preferred when present.
				if (t instanceof RestException) {
					// See if the underlying "Error" instance provides a more detailed description
					com.ralnoro.commons.rest.util.Error e = ((RestException) t).getError();
					if (e != null) {
						msg = e.toString();
					}
				}
				log.debug(ARROWS_RETURN + ' ' + executingMethod + " threw " + t.getClass().getName() + ": " + msg);
			}
			// The original throwable is rethrown unchanged, so callers see the same exception as
			// without the aspect.
			throw t;
		}
	}

	/**
	 * Builds loggable String of the calling method arguments.
	 * <li>If the target method was annotated, then the arguments will be listed as "key=value" pairs; otherwise the
	 * plain arguments are comma-delimited</li>
	 *
	 * @param pjp ProceedingJoinPoint
	 *
	 * @param targetClass The class of the controller/service method called
	 *
	 * @param executingMethod Name of the method being called
	 *
	 * @return String of method arguments
	 */
	private String argsToString(final ProceedingJoinPoint pjp, final Class targetClass, final String executingMethod) {
		// Get the arguments for the target method
		Object[] args = pjp.getArgs();

		// If we are not going to look for possible annotations, just return the args
		if (!targetClass.getSimpleName().endsWith("Controller")) {
			// Only classes whose simple name ends in "Controller" are searched for parameter
			// annotations; services get the plain list.
			return getPlainArgs(args);
		}

		// Find the Method instance corresponding to the called method in the target class
		// by matching name, modifiers and the number of args
		final int modifiers = pjp.getSignature().getModifiers();
		final List<Method> found = new ArrayList<>();
		final Method[] methods = targetClass.getMethods();
		for (Method m : methods) {
			// Overloads are told apart only by name, modifiers and argument count, so two
			// overloads with the same count fall back to the plain list.
			if (executingMethod.equals(m.getName()) && m.getModifiers() == modifiers ) {
				if (args.length == m.getParameterAnnotations().length) {
					found.add(m);
				}
			}
		}

		// If we found a single matching Method then form the String assuming annotations
		if (found.size() == 1) {
			Method method = found.get(0);

			// Go through argument annotations to find PathVariable or RequestParam names
			int iArg = 0;
			StringBuilder sb = new StringBuilder();
			Annotation[][] annos = method.getParameterAnnotations();
			for (Annotation[] parmAnnos : annos) {
				// Parameter annotations come one array per parameter in declaration order, so they
				// line up index for index with the arguments.
				String argValue = String.valueOf(args[iArg++]);
				String paramName = "";
				for (Annotation anno : parmAnnos) {
					String annoStr = anno.toString();
					// The first parameter annotation that gives a name wins; a parameter with no
					// named annotation is logged by value only.
					paramName = getParamName(annoStr);
					if (paramName.length() > 0) {
						break;
					}
				}
				if (sb.length() > 0) {
					sb.append(',');
				}
				if (paramName.length() == 0) {
					sb.append(argValue);
				} else {
					sb.append(paramName).append('=').append(argValue);
				}
			}
			return sb.toString();
		}

		// We can't form the String assuming annotations so let's form it without
		return getPlainArgs(args);
	}

	/**
	 * Gets the name associated with a {@code PathVariable} or {@code RequestParam} annotation
	 * @param anno The annotation assumed it's one of those two REST annotations
	 * @return The name associated with the annotation; returns an empty String if the annotation
	 * is not either of the two known REST annotations
	 */
	private String getParamName(final String anno) {
		String name = "";
		// The name is read from the annotation's toString text, so this depends on that text
		// containing "value=".
		if (anno.startsWith("@org.springframework.web.bind.annotation.PathVariable") || anno.startsWith("@org.springframework.web.bind.annotation.RequestParam")) {
			int iEq = anno.indexOf("value=");
			if (iEq >= 0) {
				int start = iEq + "value=".length();

				// End of substring will be either terminating ')' or ','
				int end = anno.indexOf(')', iEq);
				if (end == -1) { // Should never be -1, but let's make sure
					end = anno.length();
				} else {
					int iComma = anno.indexOf(',', iEq);
					if (iComma >= 0 && iComma < end) {
						end = iComma;
					}
				}
				name = anno.substring(start, end);
			}
		}
		return name;
	}

	private static String getPlainArgs(final Object[] args) {
		String out = Arrays.toString(args);
		// This strips the surrounding brackets, so [a, b] becomes "a, b" and an empty array
		// becomes "".
		return out.substring(1,out.length()-1);
	}
}
