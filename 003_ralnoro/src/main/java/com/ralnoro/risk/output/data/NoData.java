/*
 * Stands in as a data source with nothing to offer: tuple lookups, listings and ranges return
 * null, while keyword values and column migration come from BaseData.
 */
package com.ralnoro.risk.output.data;

import java.util.List;

public class NoData extends BaseData
{

  @Override
  public TupleValue<?> get(Tuple tuple)
  {
    return null;
  }

  @Override
  public String[] listUniqueTuple3s(String id)
  {
   
    return null;
  }

  @Override
  public List<String> getRowRange(String sheetName, String fromRowId, String toRowId) {
      
      return null;
       
  }
    
    @Override
    public List<String> getColumnRange(String sheetName, String fromColId, String toColId) {
       
        return null;
       
    }
}
