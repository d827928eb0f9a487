/*
 * Declares an empty public utility class with no members.
 */
package com.ralnoro.risk.modimp.codegen.util;

public class CGUtil 
 {

}
