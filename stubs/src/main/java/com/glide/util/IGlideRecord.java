// Stand-in for the platform's record interface: one table's records, written and queried by field.
package com.glide.util;

public interface IGlideRecord {
    void initialize();

    void setValue(String field, Object value);

    /** Writes the record and returns its new sys_id. */
    String insert();

    void addQuery(String field, Object value);

    void query();

    boolean next();

    String getValue(String field);
}
