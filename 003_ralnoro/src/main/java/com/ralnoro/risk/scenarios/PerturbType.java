/*
 * Kinds of perturbation a Stress can record; a new Stress starts as VALUE.
 */
package com.ralnoro.risk.scenarios;

public enum PerturbType {
  NONE,
  VALUE,
  ABS,
  REL,
  STD,
  ABS_TIME,
  REL_TIME,
}
