/*
 * Row mapper that reads only the state name from each model state row; the other constants name
 * the table, model key and order columns, and mapRow reads none of them.
 */
package com.ralnoro.risk.modimp.services.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * used to move the state name column to Java representation for processing
 */
public class TmxModelStateWrapper implements RowMapper<String> {

    public final static String TABLE_FIELD = "tmx_model_state";
    public final static String MODEL_KEY_FIELD = "model_sk";
    public final static String STATE_FIELD = "state_nm";
    public final static String ORDER_FIELD = "order_idx";

    public String mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        return resultSet.getString(STATE_FIELD);
    }
}
