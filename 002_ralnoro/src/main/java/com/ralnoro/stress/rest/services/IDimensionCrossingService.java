/*
 * Declares operations on dimension crossings and their member sets: list, fetch by int key or by
 * case-insensitive name, create, update, delete one or a list, and import from a stream with a
 * file format string. Member sets are listed per crossing key and otherwise handled by their own
 * int key.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.DimensionCrossing;
import com.ralnoro.stress.config.bean.DimensionCrossingMemberSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface IDimensionCrossingService {

    List<DimensionCrossing> listDimensionCrossings();

    DimensionCrossing getDimensionCrossing(int key);

    DimensionCrossing getDimensionCrossingCaseInsensitive(String name);

    DimensionCrossing createDimensionCrossing(DimensionCrossing dimensionCrossing);

    DimensionCrossing updateDimensionCrossing(DimensionCrossing dimensionCrossing);

    void deleteDimensionCrossing(int key);

    void deleteDimensionCrossings(List<Integer> keys);

    /**
     * Only this method declares a checked exception, IOException.
     */
    DimensionCrossing importDimensionCrossings(String crossingName, String fileFormat, InputStream contentStream) throws IOException;

    List<DimensionCrossingMemberSet> listNamedDimensionCrossingMemberSets(int crossingKey);

    DimensionCrossingMemberSet getDimensionCrossingMemberSet(int memberSetKey);

    DimensionCrossingMemberSet createDimensionCrossingMemberSet(DimensionCrossingMemberSet memberSet);

    DimensionCrossingMemberSet updateDimensionCrossingMemberSet(DimensionCrossingMemberSet memberSet);

    void deleteDimensionCrossingMemberSet(int memberSetKey);
}
