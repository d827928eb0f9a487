package com.ralnoro.risk.modimp.rest.reps;

/**
 * A model or UDL whose code could not be generated, with the error: the model inventory's
 * code failure under the name the model implementation code calls it by.
 */
public class CodeFailureEntity extends com.ralnoro.risk.modinv.rest.reps.CodeFailureEntity {
}
