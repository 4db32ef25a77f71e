/*
 * Declares FilterList storage: insert, read all and delete by id.
 */
package com.lanrorex.firewall.database.filterlist;

import java.util.List;

public interface FilterDao {
    void insertList(FilterList filterList);
    List<FilterList> getLists();
    void deleteList(String id);
}
