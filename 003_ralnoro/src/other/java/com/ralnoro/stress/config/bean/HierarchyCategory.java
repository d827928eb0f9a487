/*
 * Names a category of hierarchies and stores it as a NameItem of object type HierarchyCategory.
 * The NameItem id doubles as the category key. A category code and a read-only flag are kept
 * alongside.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

public class HierarchyCategory extends NameItem implements Serializable{

	private static final long serialVersionUID = -2955141070442879658L;

	/**
	 * The codes map to the integers 0 through 4. valueOfCode passes CUSTOM to Utils.valueOfCode as
	 * the fallback argument, where the enums in DataPointValue pass null.
	 */
	public static enum HierarchyCategoryCode implements EnumWithCode<HierarchyCategoryCode,Integer>{
		CUSTOM(0),
		ORG(1),
		ENTITY(2),
		TIME(3),
		SCENARIO(4);

		private final int code;

		HierarchyCategoryCode(int code) {
			this.code = code;
		}

		@Override
		public Integer getCode() {
			return code;
		}

		public static HierarchyCategoryCode valueOfCode(Integer code){
			return Utils.valueOfCode(code,values(),CUSTOM);
		}

	}

	private HierarchyCategoryCode categoryCode;

	/**
	 * Primitive, so it is false unless set.
	 */
	private boolean readOnly;

	public HierarchyCategory(){
		super(ObjectType.HierarchyCategory);
	}

	/**
	 * Passes 0 and the name to NameItem. Any other key has to be set afterwards through
	 * setCategoryKey.
	 */
	public HierarchyCategory(String name, HierarchyCategoryCode categoryCode ){
		super(ObjectType.HierarchyCategory, 0, name);
		this.categoryCode = categoryCode;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public int getCategoryKey() {
		return super.getId();
	}

	public void setCategoryKey( int categoryKey ) {
		super.setId(categoryKey);
	}

	public HierarchyCategoryCode getCategoryCode(){
		return categoryCode;
	}

	public void setCategoryCode(HierarchyCategoryCode categoryCode){
		this.categoryCode = categoryCode;
	}

	@Override
	public String toString(){
		return Utils.toLogString(this);
	}

}
