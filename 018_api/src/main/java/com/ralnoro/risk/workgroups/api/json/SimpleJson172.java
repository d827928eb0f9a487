/*
 * Relies wholly on the inherited SimpleJsonBase reading and writing, adding no overrides.
 */
package com.ralnoro.risk.workgroups.api.json;

public class SimpleJson172 extends SimpleJsonBase {

}
