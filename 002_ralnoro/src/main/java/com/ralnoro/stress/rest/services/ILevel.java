/*
 * Declares an int identifier plus operations to add and clear level names.
 */
package com.ralnoro.stress.rest.services;

public interface ILevel {
	public int getId();
	
	public void addLevelName(String levelName);
	
	public void clearLevelNames();
}
