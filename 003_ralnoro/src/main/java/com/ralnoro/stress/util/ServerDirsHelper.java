/*
 * Declares an empty utility class with no fields or methods.
 */
package com.ralnoro.stress.util;

public class ServerDirsHelper
{
}
