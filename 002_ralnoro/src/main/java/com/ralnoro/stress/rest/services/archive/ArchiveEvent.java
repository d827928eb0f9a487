/*
 * Records where an archive was written, which code version and host wrote it, which user did so,
 * and when. newInstance fills every field at call time: the current code version, the local
 * canonical host name, the name and display name from the RiskUser, and the current wall-clock
 * time. The remaining methods are plain accessors for each field.
 */
package com.ralnoro.stress.rest.services.archive;

import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.util.CodeVersion;
import com.ralnoro.stress.util.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Locale;

/**
 * Describes an archive event: the archive location, code version, host,
 * user and time.
 */
public class ArchiveEvent {

  /** Where the archive is located. */
  public String archiveLocation; 
  
  public CodeVersion rfwVersion;
  
  public String hostname;
  
  public String user;
  
  public String userDisplayName;
  
  public Timestamp when;
  
  
  public static ArchiveEvent newInstance(String loc, Locale locale, RiskUser user) {
    ArchiveEvent out = new ArchiveEvent();
    out.archiveLocation = loc;
    out.rfwVersion = CodeVersion.newInstance();
    // The locale matters only when the host lookup fails, because it picks the language of the
    // fallback text.
    out.hostname = ArchiveEvent.hostname(locale);
    // user must be non-null; a null RiskUser throws NullPointerException here, before the
    // timestamp is set.
    out.user = user.getName();
    out.userDisplayName = user.getDisplayName();
    out.when = new Timestamp(System.currentTimeMillis());
    return out;
  }
  
  
  private static String hostname(Locale locale) {
    String s;
    
    try {
      s = InetAddress.getLocalHost().getCanonicalHostName();
    } catch (UnknownHostException e) {
      // On UnknownHostException the hostname field holds this localized message instead of a
      // resolvable name.
      s = I18NResolver.getText("services.archive.could.not.determine.a.hostname.txt", locale);
    }
    
    return s;
  }


  public String getArchiveLocation() {
    return this.archiveLocation;
  }


  public void setArchiveLocation(String archiveLocation) {
    this.archiveLocation = archiveLocation;
  }


  public CodeVersion getRfwVersion() {
    return rfwVersion;
  }


  public void setRfwVersion(CodeVersion rfwVersion) {
    this.rfwVersion = rfwVersion;
  }


  public String getHostname() {
    return hostname;
  }


  public void setHostname(String hostname) {
    this.hostname = hostname;
  }


  public String getUser() {
    return user;
  }


  public void setUser(String user) {
    this.user = user;
  }


  public String getUserDisplayName() {
    return userDisplayName;
  }


  public void setUserDisplayName(String userDisplayName) {
    this.userDisplayName = userDisplayName;
  }


  public Timestamp getWhen() {
    return when;
  }


  public void setWhen(Timestamp when) {
    this.when = when;
  }

  public String toString() {
    return Utils.toLogString(this);
  }

}
