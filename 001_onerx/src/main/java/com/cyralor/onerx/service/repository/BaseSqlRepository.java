/*
 * Base class that the native-SQL repositories extend. It gives them the JPA EntityManager, JDBC
 * connections tied to Spring transactions, close helpers that accept null, a rows() runner for
 * parameterised native selects, and converters from raw column objects to Java types. A subclass
 * builds its SQL text with named parameters, calls rows(), and maps each Object[] by position
 * through textOf, longOf, intOf, boolOf or decimalOf, in select order.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.auth.util.DateTimeUtility;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Shared base of the native-SQL repositories: the JPA {@link EntityManager} for native queries,
 * and JDBC connections of the application DataSource with close helpers that never throw.
 */
public abstract class BaseSqlRepository {

    private static final Logger log = LogManager.getLogger(BaseSqlRepository.class);

    @PersistenceContext
    protected EntityManager entityManager;

    @Resource
    private DataSource dataSource;

    /**
     * The connection of the current Spring transaction when there is one, else a new one from the
     * pool. Give it back with {@link #close(Connection)}, which closes only a non-transactional
     * connection.
     */
    protected Connection getConnection() {
        return DataSourceUtils.getConnection(dataSource);
    }

    protected void close(final Connection connection) {
        if (null != connection) {
            // A null connection is ignored, so a finally block can call this even when the
            // connection was never obtained.
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    protected void close(final Statement statement) {
        if (null != statement) {
            try {
                statement.close();
            } catch (final SQLException e) {
                // A close failure is logged and swallowed, so it cannot replace an exception
                // already on its way out of the code that used the statement.
                log.warn("Failed to close statement", e);
            }
        }
    }

    protected void close(final ResultSet resultSet) {
        if (null != resultSet) {
            try {
                resultSet.close();
            } catch (final SQLException e) {
                // Same rule as for statements: logged, never rethrown.
                log.warn("Failed to close result set", e);
            }
        }
    }

    /**
     * Runs a native select with its named parameters bound (never concatenated) and returns the
     * rows as column arrays, in select order, also when only one column is selected.
     */
    protected List<Object[]> rows(final String sql, final Map<String, ?> params) {
        final Query query = entityManager.createNativeQuery(sql);
        // Each map entry is bound by name; every named parameter in the SQL needs an entry here. A
        // null map throws NullPointerException.
        params.forEach(query::setParameter);
        @SuppressWarnings("unchecked")
        final List<Object> result = query.getResultList();
        // When only one column is selected, the provider returns plain values instead of arrays.
        // Wrapping them, e.g. "x" into {"x"}, lets callers always index r[0].
        return result.stream()
                .map(row -> row instanceof Object[] ? (Object[]) row : new Object[] {row})
                .collect(Collectors.toList());
    }

    /**
     * Epoch millis of a report bound written as "dd-MMM-yyyy, HH:mm"; the fallback when it is
     * blank, so an open bound reads every row on that side.
     */
    protected static long millisOrDefault(final String dateTime, final long fallback) {
        // Example: a blank lower bound with fallback 0 starts at the epoch, and a blank upper
        // bound with Long.MAX_VALUE has no end.
        return StringUtils.isBlank(dateTime) ? fallback
                : DateTimeUtility.milliSecsFromDateString(dateTime, DateTimeUtility.MYRX_DATE_TIME_FORMAT);
    }

    /** SQL NULL stays null rather than becoming the text "null". */
    protected static String textOf(final Object value) {
        return null == value ? null : String.valueOf(value);
    }

    protected static Long longOf(final Object value) {
        // Any numeric column type is accepted through Number, and a fractional value is truncated
        // by longValue. A non-numeric value throws ClassCastException.
        return null == value ? null : ((Number) value).longValue();
    }

    protected static Integer intOf(final Object value) {
        // intValue keeps only the low 32 bits, so a value outside the int range wraps rather than
        // failing.
        return null == value ? null : ((Number) value).intValue();
    }

    /** A BIT(1) column reads as Boolean, a TINYINT as a number (non-zero is true). */
    protected static Boolean boolOf(final Object value) {
        if (null == value) {
            return null;
        }
        // Example: TINYINT 2 gives true and 0 gives false. A value that is neither Boolean nor
        // Number throws ClassCastException.
        return value instanceof Boolean ? (Boolean) value : ((Number) value).intValue() != 0;
    }

    /** From the column's text form, so a DECIMAL keeps its exact digits and scale. */
    protected static BigDecimal decimalOf(final Object value) {
        // Example: DECIMAL 12.50 stays 12.50 with scale 2, which a detour through double would not
        // guarantee.
        return null == value ? null : new BigDecimal(value.toString());
    }
}
