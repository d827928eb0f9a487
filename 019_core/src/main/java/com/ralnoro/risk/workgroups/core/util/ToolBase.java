/*
 * Shared base for tools that read repository metadata on behalf of one user context. Searches go
 * through a MetadataHelper, which is built on first use from that context unless one was supplied
 * earlier. The protected helpers turn search results into api attribute objects. They match named
 * elements, collect property set contents, and copy the common name, description, id and display
 * name fields.
 */
package com.ralnoro.risk.workgroups.core.util;

import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.base.SolutionSummaryAttributes;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PropertyInterface;
import com.ralnoro.services.information.metadata.PropertySetInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public abstract class ToolBase {
    /**
     * Returned by getDefaultGroupName; ToolIdentityGroups looks up the default group by it.
     */
    protected static final String PUBLIC_GROUP_NM = "Public";
    UserContextInterface _userContextInterface;

    public ToolBase(UserContextInterface uc) {
        _userContextInterface = uc;
    }

    public UserContextInterface getUserContextInterface() {
        return _userContextInterface;
    }
    // Lazily created helper for metadata searches.
    MetadataHelper mh = null;
    /**
     * Builds the helper from the current user context on the first call and reuses it afterwards.
     * A helper passed to setMetadataHelper earlier is used instead, and setting null makes the
     * next call build a new one.
     */
    public MetadataHelper getMetadataHelper() {
        if(mh == null) {
            mh = new MetadataHelper(getUserContextInterface());
        }
        return mh;
    }
    public void setMetadataHelper(MetadataHelper mha) {
        mh = mha;
    }

    public String getDefaultGroupName() throws ServiceException, RemoteException {
        return PUBLIC_GROUP_NM;
    }

    protected List getMetadataObjects(String objectType,
            String searchString) throws Exception {
        return getMetadataHelper().getMetadataObjects(objectType, searchString);
    }


    /**
     * Appends to the caller's lists the names and properties of the first property set whose name
     * equals propetySetName ignoring case, then stops. The two output lists grow in step, and
     * nothing is added when no set matches.
     */
    protected void getPropertySetProperties(String propetySetName, List<PropertySetInterface> propertySets, List<String> propertyNames, List<PropertyInterface> properties) throws ServiceException, RemoteException {
        for (int i = 0; i < propertySets.size(); i++) {
            PropertySetInterface psi = propertySets.get(i);
            String n = psi.getName();
            if (n != null && n.equalsIgnoreCase(propetySetName)) {
                List<PropertyInterface> setProperties = psi.getSetProperties();
                for (PropertyInterface property : setProperties) {
                    propertyNames.add(property.getName());
                    properties.add(property);
                }
                break;
            }
        }
    }

    /**
     * Intersects a case-insensitive list of names with an object-based list of items to find basic elements.
     * 
     * @param names case-insensitive String object names
     * @param baseItems list of object instances to match against the string list
     * @return the object instances that match the names
     */
    protected List<BaseAttributes> findBasicElements(List<String> names, List baseItems) {
        List<BaseAttributes> elements = new ArrayList<BaseAttributes>();
        if(baseItems == null || baseItems.size() == 0)
            return elements;
        if(names == null || names.size() == 0)
            return elements;
        // Names go into a CaseInsensitiveList so the contains checks below can match without
        // regard to case, as the method contract states.
        CaseInsensitiveList cnames = new CaseInsensitiveList();
        cnames.addAll(names);
        for(Object element : baseItems) {
            // Items that are not BaseAttributes, or that have a blank name, are skipped. A name
            // match adds the item once and skips the directory check. For example, names ["risk"]
            // picks an item named "Risk" or a solution whose directory name is "RISK".
            if(!(element instanceof BaseAttributes))
                    continue;
            String elementName = ((BaseAttributes)element).getName();
            if(elementName == null || elementName.trim().length() == 0)
                continue;
            if(cnames.contains(elementName)) {
                elements.add((BaseAttributes)element);
                continue;
            }
            // Solutions may also match by their directory name.
            if(element instanceof SolutionSummaryAttributes) {
                String dirName = ((SolutionSummaryAttributes)element).getDirectoryName();
                if(dirName == null || dirName.trim().length() <= 0)
                    continue;
                if(cnames.contains(dirName))
                    elements.add((BaseAttributes)element);
            }
        }
        return elements;
    }

    protected void fillBaseAttributes(MetadataInterface source, BaseAttributes target) throws RemoteException, ServiceException {
        if(source == null)
            return;
        if(target == null)
            return;
        target.setName(source.getName());
        target.setDescription(source.getDescription());
        // The id is filled from the metadata name, so both fields hold the same value. The display
        // name is copied only for identity objects.
        target.setId(source.getName());
        if(source instanceof IdentityInterface)
            target.setDisplayName(((IdentityInterface)source).getDisplayName());
    }

    /**
     * Copies the four common fields from one attribute object to another; a null source or target
     * makes the call do nothing.
     */
    protected void fillBaseAttributes(BaseAttributes source, BaseAttributes target) {
        if(source == null)
            return;
        if(target == null)
            return;
        target.setDescription(source.getDescription());
        target.setName(source.getName());
        target.setId(source.getId());
        target.setDisplayName(source.getDisplayName());
    }

}
