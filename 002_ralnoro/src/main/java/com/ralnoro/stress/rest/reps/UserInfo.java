/*
 * Empty class with no fields or methods; instances carry no data.
 */
package com.ralnoro.stress.rest.reps;

public class UserInfo {

}
