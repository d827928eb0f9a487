/*
 * Declares a public class in this package with no members.
 */
package com.ralnoro.risk.modimp.domain;

public class FileHelper {
}
