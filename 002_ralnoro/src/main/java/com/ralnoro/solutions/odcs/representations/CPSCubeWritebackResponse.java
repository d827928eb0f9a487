package com.ralnoro.solutions.odcs.representations;

import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One item of the collection the planning server answers a cube writeback with. Unknown JSON
 * properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CPSCubeWritebackResponse extends CPSBaseRepresentation {
}
