/*
 * Counts the orders with a given id through JdbcTemplate, binding the id as a query parameter.
 */
package com.example.component;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Test fixture: a bean that reads through JdbcTemplate.
 */
@Component
public class OrderJdbcDao {
    private final JdbcTemplate jdbc;

    public OrderJdbcDao(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public Integer count(Long id) {
        // count(*) always yields one row, which queryForObject requires, and the result is
        // converted to Integer.
        return jdbc.queryForObject("select count(*) from orders where id = ?", Integer.class, id);
    }
}
