/*
 * Logs each method execution in classes of the rest controller and services packages, using a
 * commons-logging log named after the target class. When DEBUG is on, it logs the call with its
 * arguments, then either the returned value or the thrown exception, which it rethrows unchanged.
 * TRACE also adds the elapsed milliseconds to the return line. For classes whose simple name ends
 * in "Controller", arguments are labelled with names read from their PathVariable or RequestParam
 * annotations; other classes get a plain comma-separated list.
 */
package com.ralnoro.stress.util;

import com.ralnoro.commons.rest.util.RestException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

@Aspect
@Configurable
@EnableAspectJAutoProxy
public class EntryPointAspect {
  private static final String ARROWS_CALL = "==>";
  private static final String ARROWS_RETURN = "<==";

  /**
   * Logs calls, results and exceptions of controller and service methods.
   *
   * @param pjp the intercepted join point
   * @return the result of the intercepted method
   * @throws Throwable whatever the intercepted method throws
   */
  @Around("execution(* com.ralnoro.stress.rest.controller.*.*(..)) || " +
          "execution(* com.ralnoro.stress.rest.services.*.*(..))")
  public Object logAround(final ProceedingJoinPoint pjp) throws Throwable {
    // Both stay null when the join point has no target object; doLog is then false and the method
    // simply proceeds unlogged.
    Log log = null;
    Class targetClass = null;
    final Object target = pjp.getTarget();

    if (target != null) {
      targetClass = target.getClass();
      log = LogFactory.getLog(targetClass);
    }

    // log method calls at DEBUG, method timings at TRACE
    final boolean doLog = log != null && log.isDebugEnabled();
    boolean doTiming = false;
    long start = 0;
    String executingMethod = null;
    if (doLog) {
      doTiming = log.isTraceEnabled();
      executingMethod = pjp.getSignature().getName();
      // argsToString needs targetClass, which is non-null here because doLog implies a target was
      // found.
      log.debug(ARROWS_CALL + " " + executingMethod + "(" + argsToString(pjp, targetClass, executingMethod) + ")");
      if (doTiming) {
        start = System.currentTimeMillis();
      }
    }

    // Execute the wrapped method
    try {
      final Object result = pjp.proceed();

      if (doLog) {
        String value;

        if (result instanceof Collection) {
          final Collection collection = (Collection) result;
          if (collection.size() == 0) {
            value = "[]";
          } else {
            value = collection.size() + " items: " + result.toString();
          }
        } else {
          // Arrays.asList on a primitive array would yield a one-element list holding the array
          // itself, so primitive arrays are boxed first; int[]{4, 7} logs as "2 items: [4, 7]".
          if (result != null && result.getClass().isArray()) {
            // primitive arrays must be converted to Object[] so they can be wrapped in a List
            Object[] objects = null;

            if (result instanceof Object[]) {
              objects = (Object[]) result;
            } else if (result instanceof boolean[]) {
              objects = ArrayUtils.toObject((boolean[]) result);
            } else if (result instanceof char[]) {
              objects = ArrayUtils.toObject((char[]) result);
            } else if (result instanceof byte[]) {
              objects = ArrayUtils.toObject((byte[]) result);
            } else if (result instanceof int[]) {
              objects = ArrayUtils.toObject((int[]) result);
            } else if (result instanceof short[]) {
              objects = ArrayUtils.toObject((short[]) result);
            } else if (result instanceof long[]) {
              objects = ArrayUtils.toObject((long[]) result);
            } else if (result instanceof float[]) {
              objects = ArrayUtils.toObject((float[]) result);
            } else if (result instanceof double[]) {
              objects = ArrayUtils.toObject((double[]) result);
            }

            // objects is never null here, because every array is either an Object[] or one of the
            // eight primitive array types handled above.
            final List list = Arrays.asList(objects);
            if (list.size() == 0) {
              value = "[]";
            } else {
              value = list.size() + " items: " + list.toString();
            }

          } else {
            value = String.valueOf(result);
          }
        }

        // With TRACE on, a 12 ms call logs as "(12ms) <== name returned: value"; without TRACE the
        // prefix is empty.
        final String timing = (doTiming ? "(" + (System.currentTimeMillis() - start) + "ms) " : "");
        log.debug(timing + ARROWS_RETURN + " " + executingMethod + " returned: " + value);
      }

      return result;
    } catch (Throwable t) {
      if (doLog) {
        String msg = t.getMessage();
        if (t instanceof RestException) {
          final com.ralnoro.commons.rest.util.Error e = ((RestException) t).getError();
          if (e != null) {
            msg = e.toString();
          }
        }
        log.debug(ARROWS_RETURN + " " + executingMethod + " threw " + t.getClass().getName() + ": " + msg);
      }
      throw t;
    }
  }

  private String argsToString(final ProceedingJoinPoint pjp, final Class targetClass, final String executingMethod) {
    final Object[] args = pjp.getArgs();

    if (!targetClass.getSimpleName().endsWith("Controller")) {
      return getPlainArgs(args);
    } else {
      // A candidate must match name, modifiers and parameter count; overloads sharing all three
      // leave more than one match, and the plain list is used instead.
      final int modifiers = pjp.getSignature().getModifiers();
      final List<Method> found = new ArrayList<>();
      final Method[] methods = targetClass.getMethods();
      for (Method m : methods) {
        if (executingMethod.equals(m.getName())
            && m.getModifiers() == modifiers
            && args.length == m.getParameterAnnotations().length) {
          found.add(m);
        }
      }

      if (found.size() == 1) {
        final Method method = found.get(0);
        int iArg = 0;
        final StringBuilder sb = new StringBuilder();
        final Annotation[][] annos = method.getParameterAnnotations();
        // iArg advances in step with the annotation arrays, whose count equals args.length by the
        // filter above.
        for (Annotation[] parmAnnos : annos) {
          final String argValue = String.valueOf(args[iArg++]);
          String paramName = "";
          // The first annotation on a parameter that yields a non-empty name labels it; unlabelled
          // arguments appear as bare values.
          for (Annotation anno : parmAnnos) {
            final String annoStr = anno.toString();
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

      } else {
        return getPlainArgs(args);
      }
    }
  }

  /**
   * Reads the name from the annotation's text form: the value runs from "value=" up to the next
   * comma or closing parenthesis, whichever comes first. For "...RequestParam(value=id,
   * required=true)" this gives "id"; any other annotation, or one with no "value=" pair, gives "".
   */
  private String getParamName(final String anno) {
    String name = "";

    if (anno.startsWith("@org.springframework.web.bind.annotation.PathVariable")
        || anno.startsWith("@org.springframework.web.bind.annotation.RequestParam")) {
      // parse the annotation text directly, without Pattern
      final int iEq = anno.indexOf("value=");
      if (iEq >= 0) { // annotations without a value= pair yield no name
        final int start = iEq + "value=".length();
        int end = anno.indexOf(')', iEq);
        if (end == -1) {
          end = anno.length();
        } else {
          final int iComma = anno.indexOf(',', iEq);
          if (iComma >= 0 && iComma < end) {
            end = iComma;
          }
        }

        name = anno.substring(start, end);
      }
    }

    return name;
  }

  /**
   * Arrays.toString yields "[a, b]", and dropping the brackets leaves "a, b"; an empty array gives
   * "".
   */
  private static String getPlainArgs(final Object[] args) {
    final String out = Arrays.toString(args);
    return out.substring(1, out.length() - 1);
  }
}
