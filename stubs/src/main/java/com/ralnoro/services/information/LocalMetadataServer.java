// Stand-in for the platform's metadata server: persons, identity groups and software components from a settings file (XML), searched with the XMLSelect paths the callers send.
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.Application;
import com.ralnoro.services.information.metadata.EmailInterface;
import com.ralnoro.services.information.metadata.IdentityGroupInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.metadata.PersonInterface;
import com.ralnoro.services.information.metadata.PropertyInterface;
import com.ralnoro.services.information.metadata.PropertySetInterface;
import com.ralnoro.services.information.metadata.ServerContextInterface;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The settings file (path in the setting {@code metadata.file}, else {@code metadata.xml} on the
 * class path, else an empty repository) holds the objects under a {@code <Metadata>} root:
 *
 * <pre>
 * &lt;Person Name="alice" DisplayName="Alice"/&gt;
 * &lt;IdentityGroup Name="Sales" DisplayName="Sales" Desc="..." GroupType="ROLE"&gt;
 *   &lt;Properties&gt;&lt;Property Name="IsRiskWorkGroup" DefaultValue="true"/&gt;&lt;/Properties&gt;
 *   &lt;PropertySets&gt;&lt;PropertySet Name="..."&gt;&lt;SetProperties&gt;
 *     &lt;Property Name="..." DefaultValue="..."&gt;&lt;Properties&gt;(sub-properties)&lt;/Properties&gt;&lt;/Property&gt;
 *   &lt;/SetProperties&gt;&lt;/PropertySet&gt;&lt;/PropertySets&gt;
 *   &lt;MemberIdentities&gt;&lt;Person Name="alice"/&gt;&lt;IdentityGroup Name="Other"/&gt;&lt;/MemberIdentities&gt;
 * &lt;/IdentityGroup&gt;
 * &lt;SoftwareComponent Name="..." ClassIdentifier="..." ProductName="..."&gt;(PropertySets)&lt;/SoftwareComponent&gt;
 *
 * &lt;ServerContext Name="..."&gt;&lt;UsingComponents&gt;&lt;LogicalServer Name="..." ClassIdentifier="..."/&gt;&lt;/UsingComponents&gt;&lt;/ServerContext&gt;
 * </pre>
 *
 * A search {@code <XMLSelect search="Type[predicates]"/>} is the XPath {@code /Metadata/Type[predicates]}
 * (an identity group's PublicType, also its type, is Role or UserGroup, a person's is User, and each
 * identity holds its IdentityGroups);
 * a filter of a type and a component (field, value) finds the objects of that type whose field
 * attribute equals the value. The server is also the repository that its objects belong to.
 */
public class LocalMetadataServer implements MetadataServerInterface, RepositoryInterface {
  public static final String FILE_PROPERTY = "metadata.file";

  private final Document document;

  public LocalMetadataServer() throws IOException {
    this(open());
  }

  public LocalMetadataServer(InputStream xml) throws IOException {
    try {
      document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
      for (Element g : all("IdentityGroup")) {
        if (!g.hasAttribute("PublicType")) {
          g.setAttribute("PublicType", "ROLE".equals(g.getAttribute("GroupType")) ? "Role" : "UserGroup");
        }
      }
      Set<Element> done = new HashSet<Element>();
      for (Element e : all("IdentityGroup")) {
        associate(e, done);
      }
      for (Element e : all("Person")) {
        if (!e.hasAttribute("PublicType")) {
          e.setAttribute("PublicType", "User");
        }
        associate(e, done);
      }
    } catch (Exception e) {
      throw new IOException("The metadata settings cannot be read", e);
    } finally {
      xml.close();
    }
  }

  /**
   * Writes out the identity's association that searches read as the server derives it: under
   * {@code <IdentityGroups>}, a copy of each group whose MemberIdentities hold it, with that group's
   * own IdentityGroups, so that a search through IdentityGroups reaches the groups and roles above
   * it (as the settings give them).
   */
  private Element associate(Element e, Set<Element> done) {
    if (done.add(e)) {
      Element holder = (Element) e.appendChild(document.createElement("IdentityGroups"));
      for (Element g : all("IdentityGroup")) {
        for (Element m : held(g, "MemberIdentities", e.getTagName())) {
          if (m.getAttribute("Name").equalsIgnoreCase(e.getAttribute("Name"))) {
            holder.appendChild(associate(g, done).cloneNode(true));
            break;
          }
        }
      }
    }
    return e;
  }

  private static InputStream open() throws IOException {
    String file = System.getProperty(FILE_PROPERTY);
    if (file != null) {
      return new FileInputStream(file);
    }
    InputStream in = LocalMetadataServer.class.getResourceAsStream("/metadata.xml");
    return in != null ? in : new ByteArrayInputStream("<Metadata/>".getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public List search(Filter filter) throws ServiceException {
    String path = filter.getSearchString() != null ? selectPath(filter.getSearchString()) : filter.getType();
    FilterComponent component = filter.getFilterComponent();
    if (filter.getSearchString() == null && component != null) {
      path += "[@" + component.getField() + " = '" + component.getValue().replace("'", "") + "']";
    }
    try {
      NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
          .evaluate("/Metadata/" + path, document, XPathConstants.NODESET);
      List<Object> found = new ArrayList<Object>();
      for (int i = 0; i < nodes.getLength(); i++) {
        found.add(wrap((Element) nodes.item(i)));
      }
      return found;
    } catch (XPathExpressionException e) {
      throw new ServiceException("The metadata search is not valid: " + path, e);
    }
  }

  /** The search attribute of an {@code <XMLSelect search="..."/>} element, or the text itself. */
  private static String selectPath(String search) throws ServiceException {
    if (!search.trim().startsWith("<")) {
      return search;
    }
    try {
      Document select = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(search.getBytes(StandardCharsets.UTF_8)));
      return select.getDocumentElement().getAttribute("search");
    } catch (Exception e) {
      throw new ServiceException("The metadata search is not valid: " + search, e);
    }
  }

  @Override
  public ServerInterface getServer() {
    return this;
  }

  /** The settings hold no logins for other servers. */
  public List<com.ralnoro.services.user.UserIdentityInterface> getLoginsForAuthDomain(String authDomain) {
    return new ArrayList<com.ralnoro.services.user.UserIdentityInterface>();
  }

  /** The server is its own (only) repository. */
  public RepositoryInterface getFoundationRepository() {
    return this;
  }

  public String getHost() {
    return "localhost";
  }

  public String getServerVersion() {
    return "local";
  }

  /** The person the server is used as: the first person of the settings, or null. */
  public IdentityInterface getPerson() {
    List<Element> persons = all("Person");
    return persons.isEmpty() ? null : new Person(persons.get(0));
  }

  /** A new top-level object of that type and name, for the caller to fill in and update(). */
  MetadataInterface create(String type, String name) {
    Element e = document.createElement(type);
    e.setAttribute("Name", name);
    document.getDocumentElement().appendChild(e);
    return (MetadataInterface) wrap(e);
  }

  /** The objects here are their own metadata objects. */
  @Override
  public Object factoryProcess(Object entity) {
    return entity;
  }

  /** There are no user folders here. */
  @Override
  public Object getHomeFolder(String userName, UserFolderType type, String locale) {
    return null;
  }

  /** The top-level object of that type and name, or null. */
  Element find(String type, String name) {
    for (Element e : children(document.getDocumentElement(), type)) {
      if (name.equalsIgnoreCase(e.getAttribute("Name"))) {
        return e;
      }
    }
    return null;
  }

  /** The top-level objects of that type. */
  List<Element> all(String type) {
    return children(document.getDocumentElement(), type);
  }

  Object wrap(Element e) {
    String type = e.getTagName();
    if ("IdentityGroup".equals(type)) {
      return new Group(e);
    }
    if ("Person".equals(type)) {
      return new Person(e);
    }
    if ("SoftwareComponent".equals(type)) {
      return new Component(e);
    }
    if ("PropertySet".equals(type)) {
      return new PropertySet(e);
    }
    if ("Property".equals(type)) {
      return new Property(e);
    }
    if ("ServerContext".equals(type)) {
      return new ServerContext(e);
    }
    if ("LogicalServer".equals(type)) {
      return new LogicalServer(e);
    }
    if ("ApplicationAction".equals(type)) {
      // a capability of an access control entry: its name is its action identifier
      return new Obj(e) {
        @Override
        public String getName() { return attribute(element, "ActionIdentifier"); }
      };
    }
    return new Obj(e);
  }

  private static List<Element> children(Element parent, String tag) {
    List<Element> list = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
        list.add((Element) n);
      }
    }
    return list;
  }

  /** The elements in {@code <holder><tag/>...</holder>} under the element. */
  private static List<Element> held(Element e, String holder, String tag) {
    List<Element> list = new ArrayList<Element>();
    for (Element h : children(e, holder)) {
      list.addAll(children(h, tag));
    }
    return list;
  }

  private static String attribute(Element e, String name) {
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  /** A metadata object over its element; objects over the same element are equal. */
  class Obj implements MetadataInterface {
    final Element element;

    Obj(Element element) {
      this.element = element;
    }

    public String getName() { return attribute(element, "Name"); }
    public String getDescription() { return attribute(element, "Desc"); }
    public Timestamp getCreateDate() { return time("MetadataCreated"); }
    public Timestamp getModifyDate() { return time("MetadataUpdated"); }
    public String getType() { return element.getTagName(); }
    /** The object is its own repository entity. */
    public Object getRepositoryEntity() { return this; }
    /** Objects here stand in no folder. */
    public PathUrl getPathUrl() { return null; }

    private Timestamp time(String name) {
      String text = attribute(element, name);
      return text == null ? null : new Timestamp(org.joda.time.DateTime.parse(text).getMillis());
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Obj && ((Obj) o).element == element;
    }

    @Override
    public int hashCode() {
      return element.hashCode();
    }

    @Override
    public String toString() {
      return element.getTagName() + "[" + getName() + "]";
    }
  }

  class Identity extends Obj implements IdentityInterface {
    Identity(Element element) { super(element); }

    public String getDisplayName() { return attribute(element, "DisplayName"); }

    public RepositoryInterface getRepository() { return LocalMetadataServer.this; }

    /** The Id attribute, else the name. */
    public String getIdentifier() {
      String id = attribute(element, "Id");
      return id != null ? id : getName();
    }

    public List<IdentityGroupInterface> getIdentityGroups() {
      List<IdentityGroupInterface> groups = new ArrayList<IdentityGroupInterface>();
      for (Element g : all("IdentityGroup")) {
        for (Element m : held(g, "MemberIdentities", element.getTagName())) {
          if (m.getAttribute("Name").equalsIgnoreCase(getName())) {
            groups.add(new Group(g));
            break;
          }
        }
      }
      return groups;
    }
  }

  class Person extends Identity implements PersonInterface {
    Person(Element element) { super(element); }

    /** The {@code <EmailAddresses><Email Address="..." EmailType="Work"/></EmailAddresses>} of the person. */
    public List<EmailInterface> getEmails() {
      List<EmailInterface> emails = new ArrayList<EmailInterface>();
      for (final Element e : held(element, "EmailAddresses", "Email")) {
        emails.add(new EmailInterface() {
          public String getAddress() { return attribute(e, "Address"); }
          public String getEmailType() { return attribute(e, "EmailType"); }
        });
      }
      return emails;
    }
  }

  class Group extends Identity implements IdentityGroupInterface {
    Group(Element element) { super(element); }

    public void setDisplayName(String displayName) { element.setAttribute("DisplayName", displayName); }

    /** The group's PublicType (UserGroup or Role). */
    public String getType() { return element.getAttribute("PublicType"); }

    /** A member names a top-level person or group, whose own members and properties count. */
    public List<IdentityInterface> getMembers() {
      List<IdentityInterface> members = new ArrayList<IdentityInterface>();
      for (Element m : held(element, "MemberIdentities", null)) {
        Element full = find(m.getTagName(), m.getAttribute("Name"));
        members.add((IdentityInterface) wrap(full != null ? full : m));
      }
      return members;
    }

    public boolean isMember(String personName) {
      for (Element m : held(element, "MemberIdentities", "Person")) {
        if (m.getAttribute("Name").equalsIgnoreCase(personName)) {
          return true;
        }
      }
      return false;
    }

    public List<PropertySetInterface> getPropertySets() { return propertySets(element); }

    public void addIdentity(IdentityInterface identity) {
      if (identity == null || isListed(identity)) {
        return;
      }
      Element holder = children(element, "MemberIdentities").isEmpty()
          ? (Element) element.appendChild(document.createElement("MemberIdentities"))
          : children(element, "MemberIdentities").get(0);
      Element member = document.createElement(((Obj) identity).element.getTagName());
      member.setAttribute("Name", ((Obj) identity).getName());
      holder.appendChild(member);
    }

    public void removeIdentity(IdentityInterface identity) {
      if (identity == null) {
        return;
      }
      for (Element m : held(element, "MemberIdentities", ((Obj) identity).element.getTagName())) {
        if (m.getAttribute("Name").equalsIgnoreCase(((Obj) identity).getName())) {
          m.getParentNode().removeChild(m);
        }
      }
    }

    private boolean isListed(IdentityInterface identity) {
      for (Element m : held(element, "MemberIdentities", ((Obj) identity).element.getTagName())) {
        if (m.getAttribute("Name").equalsIgnoreCase(((Obj) identity).getName())) {
          return true;
        }
      }
      return false;
    }

    public void delete() { element.setAttribute("Deleted", "true"); }

    /** Changes are made in memory; a group marked deleted leaves the repository here. */
    public void update() {
      if ("true".equals(attribute(element, "Deleted")) && element.getParentNode() != null) {
        element.getParentNode().removeChild(element);
      }
    }
  }

  class Component extends Obj implements Application {
    Component(Element element) { super(element); }

    /** Components here belong to no repository object and implement no other component. */
    public RepositoryInterface getRepository() { return null; }
    public Object getRepositoryEntity() { return new com.ralnoro.metadata.remote.SoftwareComponent(); }

    public String getClassIdentifier() { return attribute(element, "ClassIdentifier"); }
    public String getProductName() { return attribute(element, "ProductName"); }
    public String getProductIdentifier() { return attribute(element, "ProductIdentifier"); }
    public List<PropertySetInterface> getPropertySets() { return propertySets(element); }
  }

  class ServerContext extends Obj implements ServerContextInterface {
    ServerContext(Element element) { super(element); }

    public List getServers() {
      List<Object> servers = new ArrayList<Object>();
      for (Element server : held(element, "UsingComponents", null)) {
        servers.add(wrap(server));
      }
      return servers;
    }
  }

  class LogicalServer extends Obj implements LogicalServerInterface {
    LogicalServer(Element element) { super(element); }

    public String getClassIdentifier() { return attribute(element, "ClassIdentifier"); }
  }

  class PropertySet extends Obj implements PropertySetInterface {
    PropertySet(Element element) { super(element); }

    public List<PropertyInterface> getSetProperties() { return properties(element, "SetProperties"); }
  }

  class Property extends Obj implements PropertyInterface {
    Property(Element element) { super(element); }

    public String getValue() { return attribute(element, "DefaultValue"); }
    public List<PropertyInterface> getObjectProperties() { return properties(element, "Properties"); }
  }

  private List<PropertySetInterface> propertySets(Element e) {
    List<PropertySetInterface> sets = new ArrayList<PropertySetInterface>();
    for (Element s : held(e, "PropertySets", "PropertySet")) {
      sets.add(new PropertySet(s));
    }
    return sets;
  }

  private List<PropertyInterface> properties(Element e, String holder) {
    List<PropertyInterface> list = new ArrayList<PropertyInterface>();
    for (Element p : held(e, holder, "Property")) {
      list.add(new Property(p));
    }
    return list;
  }

  /** This server holds no folders. */
  public com.ralnoro.services.information.metadata.FolderInterface getRootFolder(String name) {
    return null;
  }

  /** This server holds no folders, so nothing stands under one. */
  public com.ralnoro.services.information.metadata.FilteredFolderInterface searchTreeFromBase(
      com.ralnoro.services.information.metadata.FolderInterface base, Filter filter) {
    return null;
  }
}
