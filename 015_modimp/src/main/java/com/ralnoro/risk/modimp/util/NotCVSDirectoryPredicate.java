/*
 * Keeps a SASFile entry unless its file name is CVS in any letter case; any other object type
 * fails the cast.
 */
package com.ralnoro.risk.modimp.util;

import com.ralnoro.svcs.workspace.client.types.SASFile;

import org.apache.commons.collections.Predicate;

final class NotCVSDirectoryPredicate implements Predicate {

    @Override
    public boolean evaluate( Object file ) {
        return ! "CVS".equalsIgnoreCase(((SASFile)file).getFileName() );
    }
    
}
