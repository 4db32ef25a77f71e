/*
 * Implements FilterDao on a Room database, running each operation on a connection obtained through
 * DBUtil.performBlocking. Inserts go through an EntityInsertAdapter whose bind fills six
 * placeholders in column order. getLists reads the same six columns back into the FilterList
 * constructor, and deleteList binds a single id. Booleans are stored as the integers 0 and 1.
 */
package com.lanrorex.firewall.database.filterlist;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FilterDao_Impl implements FilterDao {
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insertList.
  private final EntityInsertAdapter<FilterList> __insertAdapterOfFilterList;

  public FilterDao_Impl(@NonNull final RoomDatabase db) {
    this.__db = db;
    this.__insertAdapterOfFilterList = new EntityInsertAdapter<FilterList>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final FilterList entity) {
        // Placeholder positions 1 to 6 must follow the column order in createQuery, so reordering
        // either one alone mixes up the columns. Null strings are bound as SQL NULL.
        if (entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.id);
        }
        if (entity.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.name);
        }
        if (entity.desc == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.desc);
        }
        statement.bindLong(4, entity.lastUpdate);
        // true is stored as 1 and false as 0; getLists reads any nonzero value back as true.
        final int _tmp = entity.enabled ? 1 : 0;
        statement.bindLong(5, _tmp);
        final int _tmp_1 = entity.notify ? 1 : 0;
        statement.bindLong(6, _tmp_1);
      }

      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes an insert that conflicts on a unique key replace the existing row
        // instead of failing, so insertList also updates a list.
        return "INSERT OR REPLACE INTO `FilterList` (`id`,`name`,`desc`,`last_update`,`enabled`,`notify`) VALUES (?,?,?,?,?,?)";
      }
    };
  }

  // No type converters are needed because every field maps directly to a text or integer column.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertList(final FilterList domains) {
    // The second argument false marks a writing operation, while getLists passes true for
    // read-only. Both run in a transaction.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfFilterList.insert(_connection, domains);
      return null;
    });
  }

  @Override
  public List<FilterList> getLists() {
    // Ordering by id gives a stable order across calls.
    final String _sql = "SELECT * FROM FilterList ORDER BY id";
    return DBUtil.performBlocking(__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column indexes are resolved by name once before the loop, so a missing column throws
        // before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfDesc = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "desc");
        final int _columnIndexOfLastUpdate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_update");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfNotify = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "notify");
        final List<FilterList> _result = new ArrayList<FilterList>();
        // step advances one row and returns false after the last one, so an empty table yields an
        // empty list, not null.
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpDesc;
          if (_stmt.isNull(_columnIndexOfDesc)) {
            _tmpDesc = null;
          } else {
            _tmpDesc = _stmt.getText(_columnIndexOfDesc);
          }
          final long _tmpLastUpdate;
          _tmpLastUpdate = _stmt.getLong(_columnIndexOfLastUpdate);
          final boolean _tmpEnabled;
          final int _tmp;
          // Read as a long and narrowed to int, so any nonzero stored value means true.
          _tmp = (int) (_stmt.getLong(_columnIndexOfEnabled));
          _tmpEnabled = _tmp != 0;
          final boolean _tmpNotify;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfNotify));
          _tmpNotify = _tmp_1 != 0;
          _result.add(new FilterList(_tmpId,_tmpName,_tmpDesc,_tmpLastUpdate,_tmpEnabled,_tmpNotify));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteList(final String id) {
    final String _sql = "DELETE FROM FilterList WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // In SQL, "id = NULL" matches no row, so a null id deletes nothing.
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }
}
