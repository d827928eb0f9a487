/*
 * Receives variable shock info as text, one string per call.
 */
package com.ralnoro.stress.jdbc.mapper;

public interface IVariableShockInfo {
    void addVariableShockInfo(String variableShockInfo);
}
