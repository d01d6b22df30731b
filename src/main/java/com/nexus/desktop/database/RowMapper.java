package com.nexus.desktop.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Maps the current row of a {@link ResultSet} to a DTO. */
@FunctionalInterface
public interface RowMapper<T> {

    /**
     * Reads columns of the current row only; may throw SQLException unchanged.
     */
    T map(ResultSet row) throws SQLException;
}
