/*
 * Folds joined rows, one per pairing of a template with an output variable, into a list of
 * templates that each carry their output variables. Rows with the same template name add to the
 * template mapped from that name's first row. The list keeps the order in which each name first
 * appears. A row whose output variable key is SQL NULL adds nothing, so a template with no
 * mappings ends up with an empty list.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlTemplateRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Pulls in output mapping variables for {@link UdlTemplateRep} instances.
 */
public class UdlTemplateResultSetExtractor implements ResultSetExtractor<List<UdlTemplateRep>> {

	@Override
	public List<UdlTemplateRep> extractData(ResultSet rs) throws SQLException, DataAccessException {

		// Keyed by template name; insertion order sets the order of the returned list.
		final LinkedHashMap<String, UdlTemplateRep> udlTemplateReps = new LinkedHashMap<>();

		final UdlTemplateRepMapper udlTemplateMapper = new UdlTemplateRepMapper(UdlTemplateRepMapper.Depth.FULL);
		final OutputVariableRepMapper outVarMapper = new OutputVariableRepMapper();

		int rowNum = 0;
		while (rs.next()) {
			UdlTemplateRep udlTemplateRep;

			// First see if we've already mapped this template
			String udlTemplateName = rs.getString("udl_template_nm");
			if (udlTemplateReps.containsKey(udlTemplateName)) {
				udlTemplateRep = udlTemplateReps.get(udlTemplateName);
			} else {
				// Template fields come only from the first row with this name; later rows for it
				// only add output variables.
				udlTemplateRep = udlTemplateMapper.mapRow(rs, rowNum);
				udlTemplateRep.setOutputVariables(new ArrayList<OutputVariableRep>());

				udlTemplateReps.put(udlTemplateName, udlTemplateRep);
			}

			// Mappings might be null so test for outvar key field being NULL
			rs.getInt("out_variable_sk");
			if (!rs.wasNull()) {
				final OutputVariableRep outVarRep = outVarMapper.mapRow(rs, rowNum);
				udlTemplateRep.getOutputVariables().add(outVarRep);
			}

			// The row index counts every row, including rows folded into an existing template.
			rowNum++;
		}
		return new ArrayList<UdlTemplateRep>(udlTemplateReps.values());
	}
}
