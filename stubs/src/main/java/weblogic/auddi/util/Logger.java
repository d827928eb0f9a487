// Stand-in for the application server's static logger: writes through log4j.
package weblogic.auddi.util;

public final class Logger {
  private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(Logger.class);

  private Logger() {
  }

  public static void error(String message) {
    LOG.error(message);
  }
}
