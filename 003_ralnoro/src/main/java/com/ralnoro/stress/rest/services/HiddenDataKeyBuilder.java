package com.ralnoro.stress.rest.services;

import java.util.ArrayList;
import java.util.List;

/**
 * A HiddenDataKeyBuilder stores hidden data from a MeasureSheet (which looks something like this:
 * TrackingId@Period@Year||Hidden:Department(X)@Unallocated) into a data structure that allows us to enumerate 
 * all possible liKey variations that exist (that are distinct from the base liKeys,TrackingId@Period@Year).
 * After the HiddenDataKeyBuilder is ready for use, it supports getting String[] for the current key by calling 
 * next(). hasNext() tells us if any unused liKey combinations exist.
 *
 */
public class HiddenDataKeyBuilder {
    /**
     * Each inner list holds the keys for one level; the outer index is the level set by
     * incrementIndex.
     */
    private List<List<String>> hierKeyToFirstLevelLiKeys;
    
    //internal fields used for key building operations
    private String[] liKeys;
    private int[] indexes;
    private int idxLevel;
    private int liKeysLength;
    /**
     * Starts at -1, so incrementIndex must be called before the first add, or get(-1) throws.
     */
    private int currentIdx = -1;
    
    /**
     * Increments the index for the current level.
     * 
     * Hidden data keys can have n levels of liKeys.  During initialization we don't know what level we are currently looping
     * over so we track this using an internal index (currentIdx)
     */
    public void incrementIndex(){
        currentIdx++;
    }
    
    public boolean currentLevelHasKeys(){
        return hierKeyToFirstLevelLiKeys != null 
                && currentIdx < hierKeyToFirstLevelLiKeys.size();
    }
    
    /**
     * Add liKey to a level specified externally via incrementIndex
     * (see incrementIndex for explanation of levels)
     * 
     * @param firstLevelLiKey liKey to add to the current level
     */
    public void add(String firstLevelLiKey){
        List<String> liKeys;
        
        if (hierKeyToFirstLevelLiKeys == null) {
            hierKeyToFirstLevelLiKeys = new ArrayList<>();
        }
        
        // The first add at a new level creates its list; this assumes levels are entered in order,
        // one past the last.
        if (currentIdx >= hierKeyToFirstLevelLiKeys.size()) {
            hierKeyToFirstLevelLiKeys.add(liKeys = new ArrayList<String>());
        } 
        else {
            liKeys = hierKeyToFirstLevelLiKeys.get(currentIdx);
        }
        
        liKeys.add(firstLevelLiKey);
    }
    
    /**
     * Initialize the builder for iteration
     * 
     * Provide a dataKey like so: base_li_key@new_li_key@another_new_key.  iteration happens
     * over the new_li_keys that were previously specified.  The base keys should belong to
     * the measure sheet that owns the hidden data keys.
     * 
     * @param dataKey base liKeys separated by '@'
     */
    public void reset(String dataKey){
        String[] baseLiKeys = dataKey.split("@");
        
        if (hierKeyToFirstLevelLiKeys == null) {
            liKeys = baseLiKeys;
        } 
        else {
            // Output length = base key count + one slot per level; for "A@B@C" with 2 levels it is
            // 5.
            liKeysLength = baseLiKeys.length + hierKeyToFirstLevelLiKeys.size();
            
            // The array is reused across resets and reallocated when the length changes; next
            // returns a copy, so callers never share it.
            if (liKeys == null || liKeys.length != liKeysLength) {
                liKeys = new String[liKeysLength];
            }
            
            for (int i=0;i<baseLiKeys.length;i++) {
                liKeys[i] = baseLiKeys[i];
            }
            
            // The indexes array is reallocated whenever the level count differs from its length.
            if(indexes == null || indexes.length != hierKeyToFirstLevelLiKeys.size()) {
                indexes = new int[hierKeyToFirstLevelLiKeys.size()];
            }
           
            for (int i=0; i<indexes.length; i++) {
                indexes[i] = 0;
            }
        }
        
        idxLevel = 0;
    }
    
    /**
     * Returns true if there stored hidden data keys and we have not yet enumerated over
     * all combinations.  Otherwise returns false.
     */
    public boolean hasNext(){
        // With no levels the base key is returned exactly once; otherwise iteration ends when the
        // first level's index runs past its size.
        return hierKeyToFirstLevelLiKeys == null && idxLevel == 0 
                || hierKeyToFirstLevelLiKeys != null && indexes[0] < hierKeyToFirstLevelLiKeys.get(0).size();
    }
    
    /**
     * Retrieves key for the current state and increments enumeration index.
     * 
     * It is necessary to call reset(dataKey) before calling next() or
     * odd behavior will occur.
     * 
     * The base liKeys that are provided to reset(dataKey) are always included in the result.
     * 
     * @return Base key plus any hidden data key.
     */
    public String[] next(){
        if (hierKeyToFirstLevelLiKeys != null) {
            // The hidden keys fill the last indexes.length slots after the base keys.
            int baseIdx = liKeysLength-indexes.length;
            
            for (int i=0;i<indexes.length;i++){
                liKeys[baseIdx + i] = hierKeyToFirstLevelLiKeys.get(i).get(indexes[i]);
            }
    
            //increment indexes for the next time next is called
            int idx = hierKeyToFirstLevelLiKeys.size()-1;
            // Works like an odometer: the last level moves fastest, and when a level wraps it
            // resets to 0 and carries to the one before. For sizes [2,3] the order is
            // (0,0),(0,1),(0,2),(1,0)... and level 0 is never reset, so it ends hasNext.
            do {
                if (++indexes[idx]==hierKeyToFirstLevelLiKeys.get(idx).size()) {
                    if (idx > 0) {
                        indexes[idx] = 0;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } while(--idx >=0);
        }
        else {
            // Marks the single base key as used.
            idxLevel = 1;
        }

        return liKeys.clone();
    }
}
