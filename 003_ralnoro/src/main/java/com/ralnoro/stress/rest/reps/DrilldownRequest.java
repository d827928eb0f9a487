/*
 * Carries a sheet key and a list of data keys as a plain request bean; dataKeys stays null until
 * it is set.
 */
package com.ralnoro.stress.rest.reps;

import java.util.List;

public class DrilldownRequest {

	private int sheetKey;
	private List<String> dataKeys;
	
	public void setSheetKey(int sheetKey){
		this.sheetKey = sheetKey;
	}
	
	public int getSheetKey(){
		return this.sheetKey;
	}
	
	public void setDataKeys(List<String> dataKeys){
		this.dataKeys = dataKeys;
	}
	
	public List<String> getDataKeys(){
		return this.dataKeys;
	}

	
}
