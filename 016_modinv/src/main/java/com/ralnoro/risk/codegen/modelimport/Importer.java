/*
 * Loads a model stored as tables in a compute-server folder into memory. Each public call gets a
 * connection, from the input's data source or from one built over its two factories, binds the
 * folder to a fresh libref with a libname statement, and then reads through that libref with
 * ImportHelper or ModelMapper. The try-with-resources closes the connection on every path, and
 * every failure leaves as an ImportException. The only state shared between calls is the libref
 * counter.
 */
package com.ralnoro.risk.codegen.modelimport;

import com.ralnoro.risk.codegen.Utils;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.common.wip.MvaJdbcDataSource;
import com.ralnoro.risk.modinv.beans.jdbc.ImportHelper;
import com.ralnoro.risk.modinv.beans.jdbc.ModelMapper;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.ConstantModel;
import com.ralnoro.risk.modinv.beans.models.HazardsModel;
import com.ralnoro.risk.modinv.beans.models.LinearModel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads models from the tables of a model folder on the compute server (the model, vars, outest
 * and hazards_baseline tables), through the compute server's JDBC connection, into memory.
 */
public final class Importer {

    /**
     * Atomic, so concurrent imports draw distinct numbers; the names it yields still cycle, as
     * assignLibref shows.
     */
    private static final AtomicInteger LIBREF_COUNT = new AtomicInteger();

    private Importer() {
    }

    /**
     * The model of the folder: its definition, the hazard curves of a hazards model and the
     * variables of a linear model.
     */
    public static ImporterOutput importModelIntoMemory(ImporterInput in) throws ImportException {
        try (Connection connection = getDataSource(in).getConnection()) {
            String libref = assignLibref(connection, in.serverTierDir);
            ImportHelper importHelper = new ImportHelper();
            AbstractModel model = importHelper.importModelBasics(libref, connection);
            // A folder without a model row yields null here, and that becomes an ImportException
            // naming the folder.
            if (model == null) {
                throw new ImportException(new Exception("No model in " + in.serverTierDir));
            }
            // With requireInterval set and valid types [MONTH, QTR], an interval of "month" passes
            // because case is ignored and "WEEK" fails; with no valid types, any non-empty
            // interval passes.
            if (in.requireInterval && (model.getDateInterval() == null || model.getDateInterval().isEmpty()
                    || (in.validIntervalTypes != null && !Utils.containsIgnoreCase(in.validIntervalTypes, model.getDateInterval())))) {
                throw new ImportException(new Exception("The model in " + in.serverTierDir + " has no valid date interval: "
                    + model.getDateInterval()));
            }
            if (model instanceof HazardsModel) {
                importHelper.importProportionalHazardsCurves((HazardsModel) model, libref, connection);
            }
            if (model instanceof LinearModel) {
                ((LinearModel) model).setVars(importHelper.importVars(libref, connection));
            }
            ImporterOutput out = new ImporterOutput();
            out.model = model;
            // For a linear model these are the vars just stored on it; other models give their
            // input variables.
            out.vars = model instanceof LinearModel ? ((LinearModel) model).getVars() : model.getInputVars();
            return out;
        } catch (ImportException e) {
            throw e;
        } catch (Exception e) {
            throw new ImportException(e);
        }
    }

    /** The constant models of the folder's model table, one a row. */
    public static List<AbstractModel> importConstantModel(ImporterInput in) throws ImportException {
        List<AbstractModel> models = new ArrayList<AbstractModel>();
        try (Connection connection = getDataSource(in).getConnection()) {
            String libref = assignLibref(connection, in.serverTierDir);
            try (Statement statement = connection.createStatement();
                 ResultSet rs = JdbcHelper.submitQuery(statement,
                     String.format("select * from %s.%s", libref, ImportHelper.MODEL_TABLE))) {
                ModelMapper modelMapper = new ModelMapper();
                modelMapper.setReadFromDBFlag(false);
                // Pre-increment passes row numbers 1, 2, 3 and so on to mapRow.
                int row = 0;
                while (rs.next()) {
                    AbstractModel model = modelMapper.mapRow(rs, ++row);
                    // Rows of other model types are mapped but dropped.
                    if (model instanceof ConstantModel) {
                        models.add(model);
                    }
                }
            }
            return models;
        } catch (Exception e) {
            throw new ImportException(e);
        }
    }

    /** The input's data source, else one over its connection factories. */
    private static MvaJdbcDataSource getDataSource(ImporterInput in) {
        return in.dataSource != null ? in.dataSource : new MvaJdbcDataSource(in.sasJDBCFactory, in.workspaceFactory);
    }

    /** Assigns a new libref to the folder in the connection's session; returns its name. */
    private static String assignLibref(Connection connection, String folder) throws Exception {
        // A counter of 7 gives mimimp7, and a counter of 107 gives mimimp7 again: only 100 names
        // are used, in turn.
        String libref = "mimimp" + LIBREF_COUNT.incrementAndGet() % 100;
        try (Statement statement = connection.createStatement()) {
            // Doubling single quotes turns /a/b'c into '/a/b''c', so a quote in the path cannot
            // end the literal early.
            JdbcHelper.submitUpdate(statement, String.format("libname %s '%s';", libref, folder.replace("'", "''")));
        }
        return libref;
    }
}
