/*
 * Pairs the release version from AppSettings with a build date taken from the jar manifest, both
 * in yyyy-MM-dd form. Instances order first by dotted numeric release, then by the build date
 * string.
 */
package com.ralnoro.stress.util;

import java.io.IOException;
import java.net.URL;
import java.sql.Date;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class CodeVersion implements Comparable<CodeVersion> {

  public String releaseVersion;
  public String buildDate;

  public CodeVersion() {
  }

  public CodeVersion(String releaseVersion, String buildDate) {
    this.releaseVersion = releaseVersion;
    this.buildDate = buildDate;
  }

  public static CodeVersion newInstance() {
    CodeVersion ver = new CodeVersion();
    ver.releaseVersion = AppSettings.getRfwVersion();
    ver.buildDate = retrieveBuildDate();
    return ver;
  }

  /**
   * Will only get accurate result when running from jar
   * 
   * @return String represent the release date of the jar.
   */
  private static String retrieveBuildDate() {
    // Gives a URL such as "jar:file:/x/app.jar!/.../CodeVersion.class", cut after "!" to address
    // the jar's manifest.
    final String classPath =
        CodeVersion.class.getResource(CodeVersion.class.getSimpleName()
            + ".class").toString();
    // Classes loaded from a directory have a "file:" URL and get today's date.
    if (!classPath.startsWith("jar")) {
      // Class not from JAR
      return today();
    }
    final String manifestPath =
        classPath.substring(0, classPath.lastIndexOf("!") + 1)
            + "/META-INF/MANIFEST.MF";
    try {
      final Manifest manifest = new Manifest(new URL(manifestPath).openStream());
      final Attributes attr = manifest.getMainAttributes();
      // Takes the text after the last '.', cut at the first '_', and needs at least 8 characters.
      // "3.0.12345678_b" gives "1234-56-78"; any step that fails gives today.
      String value = attr.getValue("Implementation-Version");
      if (value != null) {
        int i = value.lastIndexOf('.');
        if (i == -1) {
          return today();
        }
        value = value.substring(i + 1);
        i = value.indexOf('_');
        if (i == -1) {
          return today();
        }
        value = value.substring(0, i);
        if (value.length() < 8) {
          return today();
        }
        value = value.substring(0, 8);// yyyyMMdd
        String year = value.substring(0, 4);
        String month = value.substring(4, 6);
        String day = value.substring(6, 8);
        return year + "-" + month + "-" + day;
      }
      return today();
    } catch (IOException e) {
      // A read failure yields null rather than today's date.
      return null;
    }
  }

  private static String today() {
    // java.sql.Date prints yyyy-mm-dd, the same shape as the manifest branch.
    return new Date(System.currentTimeMillis()).toString();
  }

  @Override
  public int compareTo(CodeVersion that) {
    final int releaseCompare =
        compareReleaseVersion(that.releaseVersion);
    if (releaseCompare != 0) {
      return releaseCompare;
    }
    // With both dates in yyyy-MM-dd form, string order matches chronological order.
    return buildDate.compareTo(that.buildDate);
  }

  /**
   * 
   * @param thatReleaseVersion
   * @return 0 if equal, negative if less, positive if greater
   */
  public int compareReleaseVersion(String thatReleaseVersion) {
    // Compares level by level as integers, so "1.10" beats "1.9". A non-numeric level falls back
    // to plain string comparison of the whole versions, and "1.2" sorts below "1.2.0".
    final String[] thisSplit = releaseVersion.split("\\.");
    final String[] thatSplit = thatReleaseVersion.split("\\.");

    final int len = Math.min(thisSplit.length, thatSplit.length);
    try {
      for (int i = 0; i < len; i++) {
        int compare = num(thisSplit[i]).compareTo(num(thatSplit[i]));
        if (compare != 0) {
          return compare;
        }
      }
    } catch (NumberFormatException e) {
      return releaseVersion.compareTo(thatReleaseVersion);
    }

    // all shared levels are equal; the version with more levels is greater
    if (thisSplit.length == thatSplit.length) {
      return 0;
    } else {
      return new Integer(thisSplit.length).compareTo(new Integer(
          thatSplit.length));
    }

  }
  
  private Integer num(String s) {
	  return Integer.parseInt(s);
  }

  public String getReleaseVersion() {
    return releaseVersion;
  }

  public void setReleaseVersion(String releaseVersion) {
    this.releaseVersion = releaseVersion;
  }

  public String getBuildDate() {
    return buildDate;
  }

  public void setBuildDate(String buildDate) {
    this.buildDate = buildDate;
  }

  @Override
  public String toString() {
    // Formatting is delegated to Utils.toLogString.
    return Utils.toLogString(this);
  }

}
