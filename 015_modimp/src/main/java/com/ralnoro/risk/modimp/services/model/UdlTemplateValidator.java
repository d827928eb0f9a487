package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.model.reps.UdlTemplateRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.List;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Checks a template before it is created; field errors surface as MimBadRequestException.
 */
public class UdlTemplateValidator {

	private final JdbcTemplate jdbcTemplate;

	public UdlTemplateValidator(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * Attempts to perform all the checks necessary to validate the creation of a
	 * new {@link UdlTemplateRep}
	 * 
	 * @param udlTemplateRep
	 *            The UDL Template being added
	 * @return The template ID, if this new template has the same name
	 *         (ignoring case) as an existing template, otherwise NULL.
	 */
	@Nullable
	public Integer validateNewUdlTemplate(UdlTemplateRep udlTemplateRep) {
		// Do the validation for this new template
		if (udlTemplateRep.getId() != 0) {
			// This is a new template, that needs new ID of 0
			throw new MimBadRequestException(MimErrorType.BAD_ID,
					Messages.getString("Common.Error.NewEntityIdMustBe0.txt"));
		}

		// Field checks run before the duplicate lookup, so an empty name fails here and never
		// reaches the toLowerCase call below.
		validateUdlTemplate(udlTemplateRep);

		// See if this is a duplicate of something already in the system
		Integer existingTemplateId = null;
		// Both sides are lowercased, so "Foo" and "FOO" count as the same name; a match is
		// reported rather than rejected.
		final List<UdlTemplateRep> existingTemplates = jdbcTemplate.query(
				"select * from udl_template where lower(udl_template_nm) = ?",
				new Object[] { udlTemplateRep.getName().toLowerCase() },
				new UdlTemplateRepMapper(UdlTemplateRepMapper.Depth.FLAT));
		// When several names collide ignoring case, only the first row returned is used.
		if (existingTemplates.size() > 0) {
			existingTemplateId = existingTemplates.get(0).getId();
		}
		return existingTemplateId;
	}

	// Performs the field validation common to all templates
	private void validateUdlTemplate(final UdlTemplateRep udlTemplateRep) {
		// basic checks
		ValidationHelper.validateNotEmpty(MimErrorType.EMPTY_NAME, Messages.getString("Common.Error.NamedCannotBeEmpty.txt"),
				udlTemplateRep.getName());
		// Name is limited to 32 characters and the label to 256.
		ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG,
				Messages.getString("Common.Error.NameLimitExceeded.fmt"), udlTemplateRep.getName(), UdlTemplateRep.NAME_MAX_LENGTH);

		ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG,
				Messages.getString("Common.Error.DescriptionLimitExceeded.fmt"), udlTemplateRep.getLabel(), UdlTemplateRep.DESCRIPTION_MAX_LENGTH);


		// A missing kind reports the same empty-name error and message as a missing name.
		ValidationHelper.validateNotNull(MimErrorType.EMPTY_NAME, Messages.getString("Common.Error.NamedCannotBeEmpty.txt"),
				udlTemplateRep.getKind());

		// Code text checks
		ValidationHelper.validateNotEmpty(MimErrorType.MISSING_CODE_TEXT,
				Messages.getString("InventoryServiceImpl.Error.CodeTextCannotBeEmpty.txt"), udlTemplateRep.getCode());
		// Set limit to 100 K
		ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG,
				Messages.getString("InventoryServiceImpl.Error.CodeTextLimitExceeded.fmt"), udlTemplateRep.getCode(), UdlTemplateRep.UDL_TEXT_LIMIT);
	}
}
