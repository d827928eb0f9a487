/*
 * Sheet template category that reuses NameItem's id and name, tagged with the
 * SheetTemplateCategory object type; the category key getter and setter simply read and write the
 * inherited id.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

/**
 * Describes a category of sheet templates.
 */
public class SheetCategory extends NameItem implements Serializable 
{
	private static final long serialVersionUID = 7225797121821393596L;
	
	public SheetCategory(){
		super(ObjectType.SheetTemplateCategory);
	}
	
	public int getCategoryKey() { return this.getId(); }
	public void setCategoryKey(int categoryKey) { this.setId(categoryKey); }
	
	public String toString(){ 
		return Utils.toLogString(this); 
	}
}
