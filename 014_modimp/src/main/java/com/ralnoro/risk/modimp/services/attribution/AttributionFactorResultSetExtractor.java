/*
 * Turns a whole JDBC result set into a list of attribution factors, one per row, for use with
 * Spring's query methods. A single AttributionFactorRepMapper, built once with the output variable
 * name, maps every row. The row counter starts at 0, and an empty result set yields an empty list.
 */
package com.ralnoro.risk.modimp.services.attribution;

import com.ralnoro.risk.modimp.services.attribution.rep.AttributionFactorRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class AttributionFactorResultSetExtractor implements ResultSetExtractor<List<AttributionFactorRep>> {

    private AttributionFactorRepMapper factorRepMapper;

    public AttributionFactorResultSetExtractor(String outputVariableName) {
        factorRepMapper = new AttributionFactorRepMapper(outputVariableName);
    }

    @Override
    public List<AttributionFactorRep> extractData(ResultSet rs) throws SQLException, DataAccessException {
        List<AttributionFactorRep> factorReps = new ArrayList<>();
        int rowNum = 0;
        while (rs.next()) {
            AttributionFactorRep factorRep = factorRepMapper.mapRow(rs, rowNum);
            factorReps.add(factorRep);
            rowNum++;
        }

        return factorReps;
    }

}
