/*
 * Builds a selection string by wrapping each clause in parentheses and joining them with AND: new
 * QueryBuilder("a=1").and("b=2") gives "(a=1) AND (b=2)". A null or empty clause throws
 * IllegalStateException through checkState.
 */
package com.valberen.romupdate.utils;

import android.text.TextUtils;

/**
 * query builder, joins selection clauses with AND
 */
public final class QueryBuilder {
    private final StringBuilder clause = new StringBuilder();

    public QueryBuilder(final String query) {
        PatchUtils.checkState(!TextUtils.isEmpty(query));
        this.clause.append(String.format("(%s)", query));
    }

    public QueryBuilder and(final String value) {
        PatchUtils.checkState(!TextUtils.isEmpty(value));
        this.clause.append(String.format(" AND (%s)", value));
        return this;
    }

    @Override
    public String toString() {
        return this.clause.toString();
    }
}
