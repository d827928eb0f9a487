/*
 * Holds the JSON result of an import validation or import: the validation findings, the names of
 * the primary and secondary log files, and any links. Findings are kept as a three-level tree of
 * validation status type, then data type, then individual data items. addFromValidations and
 * addDataItem build this tree by merging each new entry into the existing branches. Jackson writes
 * logFilename, items, secondaryLogFilename and links in that order, and the log names and the
 * validation type are left out of the JSON.
 */
package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({ "logFilename", "items", "secondaryLogFilename", "links" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
public class ExportImportDataStatusRep 
{
    // Top level of the findings tree; it is null after the no-argument constructor until setItems
    // is called, so addDataItem needs one of those first.
    private List<ValidationType> items;
    private String logFilename;
    private String logName;
    
    private ImportDataValidationType type;
    
    private String secondaryLogFilename;
    private String secondaryLogName;
    
    // The field is ignored, so links reach the JSON only through getLinks, under the name links.
    @JsonIgnore
    private List<Link> _links = new ArrayList<Link>();

    public ExportImportDataStatusRep()
    {
        
    }
    
    // Starts an empty findings list, so addDataItem can be called at once.
    public ExportImportDataStatusRep(ImportDataValidationType type)
    {
        this.type = type;
        this.items = new ArrayList<ValidationType>();
    }

    public List<ValidationType> getItems() 
    {
        return items;
    }

    public void setItems(List<ValidationType> items) 
    {
        this.items = items;
    }

    // Entries whose isImportDataType is false are skipped; each kept entry goes through
    // addDataItem, so duplicates merge.
    public void addFromValidations(List<ImportDataValidation> importValidations) 
    {
        for (ImportDataValidation importValidation : importValidations)
        {
            if (importValidation.isImportDataType()) 
            {
                addDataItem(importValidation.getIdentifier(), importValidation.getImportStatusMessage(), 
                            importValidation.getStatusType(), importValidation.getStatusTypeName(), 
                            importValidation.getDataType(), importValidation.getDataTypeName(), importValidation.getComparisons());
            }
        }
        
    }

    public void addDataItem(String identifier, String validationMessage, 
            ImportDataStatusType validationType, String validationName, ExportDataType dataType, 
                    String dataTypeName, List<RepComparisonRep> comparisons)
    {
        ValidationDataItem dataItem = new ValidationDataItem(identifier, validationMessage);
        dataItem.setComparisons(comparisons);
        
        // The lookups below use indexOf, which relies on the equals of ValidationType,
        // ValidationTypeItem and ValidationDataItem to find existing branches.
        ValidationType valType = new ValidationType(validationType, validationName);
        
        // check to see if validation type has been added to list
        int index = items.indexOf(valType);
        // For example, two entries with the same status type and data type but different
        // identifiers end up under one ValidationType and one ValidationTypeItem holding two data
        // items, if equals compares those fields.
        if (index != -1)
        {
            // if so get the existing
            ValidationType existValType = items.get(index);
            
            // check to see if datatype has been added to the list
            ValidationTypeItem valTypeItem = new ValidationTypeItem(dataType, dataTypeName);
            index = existValType.getValidationItems().indexOf(valTypeItem);
            if (index != -1)
            {
                // if so, get the existing datatype
                ValidationTypeItem existValTypeItem = existValType.getValidationItems().get(index);

                // check to see if this dataItem exists
                index = existValTypeItem.getDataItems().indexOf(dataItem);
                // An equal data item already present is not added again, so repeated validations
                // appear once.
                if (index == -1) 
                    existValTypeItem.addDataItem(dataItem);
            }
            else
            {
                // not found, so add datatype
                existValType.addValidationItem(valTypeItem);
                // new datatype, so this is a new data item
                index = valTypeItem.getDataItems().indexOf(dataItem);
                if (index == -1) 
                    valTypeItem.addDataItem(dataItem);
            }
        }
        else
        {
            // a new type, then this is a complete new entry
            ValidationTypeItem valTypeItem = new ValidationTypeItem(dataType, dataTypeName);
            valTypeItem.addDataItem(dataItem);
            valType.addValidationItem(valTypeItem);
            items.add(valType);
        }
    }

    public String getSecondaryLogFilename() 
    {
        return secondaryLogFilename;
    }

    public void setSecondaryLogFilename(String secondaryLogFilename) 
    {
        this.secondaryLogFilename = secondaryLogFilename;
    }

    @JsonIgnore
    public String getSecondaryLogName() 
    {
        return secondaryLogName;
    }

    public void setSecondaryLogName(String secondaryLogName) 
    {
        this.secondaryLogName = secondaryLogName;
    }

	public String getLogFilename() 
	{
		return logFilename;
	}

	public void setLogFilename(String logFilename) 
	{
		this.logFilename = logFilename;
	}

    @JsonIgnore
	public String getLogName() 
	{
		return logName;
	}

	public void setLogName(String logName) 
	{
		this.logName = logName;
	}

    @JsonIgnore
    public ImportDataValidationType getType() 
    {
        return type;
    }

    public void setType(ImportDataValidationType type) 
    {
        this.type = type;
    }

    public void setLinks(List<Link> links) 
    {
        this._links = links;
    }
    
    // A null Links sets the list to null rather than to an empty list; Jackson ignores this
    // overload.
    @JsonIgnore
    public void setLinks(Links links) 
    {
        this._links = (links == null ? null : links.getLinks());
    }
    
    @JsonProperty
    public List<Link> getLinks() 
    {
        return _links; 
    }
}
