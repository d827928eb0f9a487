/*
 * Groups rows, with one per template-and-output-variable pair, into templates that carry their
 * output variables. It uses the FULL mapper, so template text is included. Unlike the other
 * extractors, it keys on the template name rather than a surrogate key, so all rows that share a
 * name go to the same template.
 */
package com.ralnoro.risk.modinv.jdbc.mapper;

import com.ralnoro.risk.modinv.rest.reps.OutputVariableRep;
import com.ralnoro.risk.modinv.rest.reps.UdlTemplateRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class UdlTemplateResultSetExtractor implements ResultSetExtractor<List<UdlTemplateRep>> {

	@Override
	public List<UdlTemplateRep> extractData(ResultSet rs) throws SQLException, DataAccessException {

		Map<String, UdlTemplateRep> udlTemplateReps = new LinkedHashMap<String, UdlTemplateRep>();

		UdlTemplateRepMapper udlTemplateMapper = new UdlTemplateRepMapper(UdlTemplateRepMapper.Depth.FULL);
		OutputVariableRepMapper outVarMapper = new OutputVariableRepMapper();

		int rowNum = 0;
		while (rs.next()) {
			String udlTemplateName = rs.getString("udl_template_nm");
			UdlTemplateRep udlTemplateRep;
			if (udlTemplateReps.containsKey(udlTemplateName)) {
				udlTemplateRep = udlTemplateReps.get(udlTemplateName);
			} else {
				udlTemplateRep = udlTemplateMapper.mapRow(rs, rowNum);
				// The list is created once per template, so templates without variables still
				// return an empty list.
				udlTemplateRep.setOutputVars(new ArrayList<OutputVariableRep>());
				udlTemplateReps.put(udlTemplateName, udlTemplateRep);
			}

			// Only the null check matters here: a null out_variable_sk adds no variable for that
			// row.
			rs.getInt("out_variable_sk");
			if (!rs.wasNull()) {
				OutputVariableRep outVarRep = outVarMapper.mapRow(rs, rowNum);
				udlTemplateRep.getOutputVars().add(outVarRep);
			}

			rowNum++;
		}

		return new ArrayList<UdlTemplateRep>(udlTemplateReps.values());
	}

}
