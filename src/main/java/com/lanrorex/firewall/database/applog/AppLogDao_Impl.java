/*
 * Implements AppLogDao on Room's SQLite connection API. AppLog rows record traffic from a uid to a
 * destination, and AppLogConnection rows belong to an AppLog through appLogId. Each public method
 * builds its SQL, adding one placeholder per element of any array or set argument. It then runs
 * inside DBUtil.performBlocking on __db, binds values by 1-based position and closes the statement
 * in finally. Inserts go through the two adapters built in the constructor, and most deletes
 * return the number of rows removed. The paged reads and getNewConnection step their AppLog query
 * twice: first to gather ids for the relationship fetch, then to build AppConnection objects
 * around the connection lists that fetch filled.
 */
package com.lanrorex.firewall.database.applog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

/**
 * The class keeps no state besides the database and the two adapters, all set once in the
 * constructor. Every call therefore depends only on its arguments and the database contents.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppLogDao_Impl implements AppLogDao {
  // Database whose connection every method borrows through DBUtil.performBlocking; no method here
  // opens or closes a connection on its own.
  private final RoomDatabase __db;

  // Writes one AppLog row per call. The positions used in its bind method must line up with the
  // column list in its createQuery, or values land in the wrong columns.
  private final EntityInsertAdapter<AppLog> __insertAdapterOfAppLog;

  // Writes AppLogConnection rows. As with the AppLog adapter, bind positions and the query's
  // column order must be kept in step.
  private final EntityInsertAdapter<AppLogConnection> __insertAdapterOfAppLogConnection;

  // Builds both insert adapters once. Each pairs a fixed INSERT OR REPLACE statement with a bind
  // method that fills its placeholders from one entity, so no SQL is assembled per insert.
  public AppLogDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfAppLog = new EntityInsertAdapter<AppLog>() {
      @Override
      protected void bind(@NonNull SQLiteStatement statement,
          @NonNull final AppLog entity) {
        // Position 1 feeds nullif(?, 0) in the query, so an id of 0 is written as NULL and the
        // database chooses the key. Any other id is written as given, and through OR REPLACE it
        // overwrites a row already holding that id.
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.uid);
        // destination may be null and is then bound as SQL NULL, not as text. A NULL destination
        // can never be found again by the equality lookups further down.
        if (entity.destination == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.destination);
        }
        // Each boolean is stored as the integer 1 or 0. The readers further down treat any nonzero
        // value as true, so a stored 2 would also read back as true.
        final int _tmp = entity.isDomain ? 1 : 0;
        statement.bindLong(4, _tmp);
        final int _tmp_1 = entity.enabled ? 1 : 0;
        statement.bindLong(5, _tmp_1);
        final int _tmp_2 = entity.newConnection ? 1 : 0;
        statement.bindLong(6, _tmp_2);
        final int _tmp_3 = entity.newConnectionAllTime ? 1 : 0;
        statement.bindLong(7, _tmp_3);
        // blocked_reason is stored as the text BlockedReasonConverter produces. A null result is
        // bound as NULL, and every reader reverses the mapping with
        // BlockedReasonConverter.toBlockedReason.
        final String _tmp_4 = BlockedReasonConverter.toString(entity.blockedReason);
        if (_tmp_4 == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, _tmp_4);
        }
        // The last three positions are plain integers; 9, 10 and 11 must stay matched to
        // network_type, time and connected_count in the query below.
        statement.bindLong(9, entity.networkType);
        statement.bindLong(10, entity.time);
        statement.bindLong(11, entity.connectedCount);
      }

      @Override
      @NonNull
      protected String createQuery() {
        // Eleven placeholders, one per column in the listed order. Adding or moving a column here
        // means renumbering every bind call above.
        return "INSERT OR REPLACE INTO `AppLog` (`id`,`uid`,`destination`,`is_domain`,`enabled`,`new_connection`,`new_connection_all_time`,`blocked_reason`,`network_type`,`time`,`connected_count`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }
    };
    this.__insertAdapterOfAppLogConnection = new EntityInsertAdapter<AppLogConnection>() {
      @Override
      protected void bind(@NonNull SQLiteStatement statement,
          @NonNull final AppLogConnection entity) {
        // As for AppLog, an id of 0 becomes NULL through nullif so the database assigns a key.
        // appLogId is bound unchanged and is what ties the row to its AppLog.
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.appLogId);
        // A null ip is bound as SQL NULL; the relationship fetch later turns that NULL back into a
        // null field.
        if (entity.ip == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.ip);
        }
        // time, port, protocol and version follow at positions 4 to 7, matching the order of the
        // column list in createQuery.
        statement.bindLong(4, entity.time);
        statement.bindLong(5, entity.port);
        statement.bindLong(6, entity.protocol);
        statement.bindLong(7, entity.version);
      }

      @Override
      @NonNull
      protected String createQuery() {
        // Seven placeholders in the same order as bind. With OR REPLACE, a nonzero id that already
        // exists replaces that row instead of failing the insert.
        return "INSERT OR REPLACE INTO `AppLogConnection` (`id`,`appLogId`,`ip`,`time`,`port`,`protocol`,`version`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }
    };
  }

  // Writes one AppLog and returns the row id of the inserted row. That id is the value
  // AppLogConnection rows carry in appLogId.
  @Override
  @NonNull
  public Long insert(@NonNull final AppLog appLogs) {
    // The first flag false marks this as a write, and the second asks for a transaction. The query
    // methods pass true for the first flag instead.
    return DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      return __insertAdapterOfAppLog.insertAndReturnId(_connection, appLogs);
    });
  }

  // Inserts any number of connections in one transaction. If one insert throws, the transaction is
  // not committed, so none of the batch is kept. An empty array writes nothing.
  @Override
  public void insert(@NonNull final AppLogConnection... appLogConnections) {
    DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      __insertAdapterOfAppLogConnection.insert(_connection, appLogConnections);
      // The block has to return a value; the method is void, so the result is dropped.
      return null;
    });
  }

  // Counts AppLog rows of one uid that match four filters: a LIKE pattern on destination, the
  // enabled flag, an inclusive time range min..max, and a network_type among connections. The
  // pattern is used exactly as passed, so callers must add their own % or _ wildcards; "%example%"
  // matches any destination containing that text.
  @Override
  public int count(final int uid, @Nullable final String searchString, final boolean enabled,
      final Integer[] connections, final long min, final long max) {
    final StringBuilder _sb = new StringBuilder();
    // The IN list is left open so that one placeholder per network type can be appended before it
    // is closed.
    _sb.append("SELECT COUNT(id) FROM AppLog WHERE uid = ? AND destination LIKE ? AND enabled = ? AND time BETWEEN ? AND ? AND network_type in (");
    // A null array still gets one placeholder, which is bound to NULL below. network_type IN
    // (NULL) is never true, so the count is 0. An empty array yields IN (), which SQLite accepts
    // and which matches nothing.
    final int _inputSize = connections == null ? 1 : connections.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    // The SQL string is built before the lambda runs because it depends only on the array length;
    // the lambda then binds values and steps once.
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The fixed filters take positions 1 to 5, and the network types start at 6. With
        // connections = {0, 1}, the loop binds 0 at position 6 and 1 at position 7.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, uid);
        _argIndex = 2;
        // A null pattern binds NULL. destination LIKE NULL is never true, so the count comes out
        // 0.
        if (searchString == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, searchString);
        }
        _argIndex = 3;
        // The flag is compared against the stored 1 or 0, the same encoding the insert adapter
        // writes.
        final int _tmp = enabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 4;
        // BETWEEN includes both ends, so with min 100 and max 200 rows stamped 100 and 200 both
        // count. If min is greater than max, no row matches.
        _stmt.bindLong(_argIndex, min);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, max);
        _argIndex = 6;
        if (connections == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : connections) {
            // A null element binds NULL and matches no row. It still uses up a position, which
            // keeps later indexes aligned with the placeholders.
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        final int _result;
        // COUNT always returns exactly one row, so the else branch only covers a statement that
        // yields none. The long result is narrowed to int.
        if (_stmt.step()) {
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when a bind or the step throws.
        _stmt.close();
      }
    });
  }

  // Same count without the enabled filter: uid, LIKE pattern, inclusive time range and network
  // types. Positions are uid 1, pattern 2, min 3, max 4, then the types from 5, so three types
  // take 5, 6 and 7.
  @Override
  public int count(final int uid, @Nullable final String searchString, final Integer[] connections,
      final long min, final long max) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("SELECT COUNT(id) FROM AppLog WHERE uid = ? AND destination LIKE ? AND time BETWEEN ? AND ? AND network_type in (");
    final int _inputSize = connections == null ? 1 : connections.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, uid);
        _argIndex = 2;
        // No uid-free shortcut is taken for a null pattern: it binds NULL and the count is 0,
        // exactly as in the fuller count above.
        if (searchString == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, searchString);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, min);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, max);
        _argIndex = 5;
        // When connections is null, the single placeholder at position 5 receives NULL and nothing
        // is counted.
        if (connections == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : connections) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        final int _result;
        // The cast keeps the low 32 bits, so a count above Integer.MAX_VALUE would wrap to a
        // negative or smaller number.
        if (_stmt.step()) {
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Counts one uid's rows by enabled flag, time window and network types, with no destination
  // filter. The layout is uid 1, enabled 2, min 3, max 4, and types from 5.
  @Override
  public int count(final int uid, final boolean enabled, final Integer[] connections,
      final long min, final long max) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("SELECT COUNT(id) FROM AppLog WHERE uid = ? AND enabled = ? AND time BETWEEN ? AND ? AND network_type in (");
    final int _inputSize = connections == null ? 1 : connections.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, uid);
        _argIndex = 2;
        // true binds 1 and false binds 0, so enabled false counts the rows stored with 0.
        final int _tmp = enabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, min);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, max);
        _argIndex = 5;
        // A null array leaves one NULL at position 5 and yields a count of 0; an empty array
        // yields IN () and also 0.
        if (connections == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : connections) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        final int _result;
        if (_stmt.step()) {
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Counts every row of one uid in the time window whose network_type is listed. With no pattern
  // or enabled filter, the types begin at position 4; for {1, 2} they take positions 4 and 5.
  @Override
  public int count(final int uid, final Integer[] connections, final long min, final long max) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("SELECT COUNT(id) FROM AppLog WHERE uid = ? AND time BETWEEN ? AND ? AND network_type in (");
    final int _inputSize = connections == null ? 1 : connections.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, uid);
        _argIndex = 2;
        // min and max take positions 2 and 3 here, directly after uid.
        _stmt.bindLong(_argIndex, min);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, max);
        _argIndex = 4;
        if (connections == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : connections) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        final int _result;
        if (_stmt.step()) {
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Counts across every uid by pattern, enabled flag, time window and types. Without a uid filter
  // the pattern moves to position 1, and the types start at position 5.
  @Override
  public int count(@Nullable final String searchString, final boolean enabled,
      final Integer[] connections, final long min, final long max) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("SELECT COUNT(id) FROM AppLog WHERE destination LIKE ? AND enabled = ? AND time BETWEEN ? AND ? AND network_type in (");
    final int _inputSize = connections == null ? 1 : connections.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The pattern comes first here because there is no uid placeholder ahead of it; a null
        // pattern still empties the count.
        if (searchString == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, searchString);
        }
        _argIndex = 2;
        final int _tmp = enabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, min);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, max);
        _argIndex = 5;
        if (connections == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : connections) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        final int _result;
        if (_stmt.step()) {
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Counts across every uid by pattern, time window and types only. Types start at position 4, so
  // connections {2} binds 2 at position 4 and nothing follows it.
  @Override
  public int count(@Nullable final String searchString, final Integer[] connections, final long min,
      final long max) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("SELECT COUNT(id) FROM AppLog WHERE destination LIKE ? AND time BETWEEN ? AND ? AND network_type in (");
    final int _inputSize = connections == null ? 1 : connections.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (searchString == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, searchString);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, min);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, max);
        _argIndex = 4;
        if (connections == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : connections) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        final int _result;
        if (_stmt.step()) {
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Counts across every uid by enabled flag, time window and types. enabled is position 1, min and
  // max are 2 and 3, and the types start at 4.
  @Override
  public int count(final boolean enabled, final Integer[] connections, final long min,
      final long max) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("SELECT COUNT(id) FROM AppLog WHERE enabled = ? AND time BETWEEN ? AND ? AND network_type in (");
    final int _inputSize = connections == null ? 1 : connections.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = enabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, min);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, max);
        _argIndex = 4;
        if (connections == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : connections) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        final int _result;
        if (_stmt.step()) {
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // The widest count: only the inclusive time window and the network types filter rows, with types
  // from position 3. For min 100, max 200 and {1}, rows of type 1 at time 100 or 200 count, and a
  // row at 201 does not.
  @Override
  public int count(final Integer[] connections, final long min, final long max) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("SELECT COUNT(id) FROM AppLog WHERE time BETWEEN ? AND ? AND network_type in (");
    final int _inputSize = connections == null ? 1 : connections.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, min);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, max);
        _argIndex = 3;
        if (connections == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : connections) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        final int _result;
        if (_stmt.step()) {
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Deletes every AppLog of one uid and returns how many rows were removed. This statement touches
  // only AppLog. deleteConnection(int) finds a uid's connections through these AppLog rows, so it
  // has to run before this delete to reach them.
  @Override
  public int deleteLog(final int uid) {
    return DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM AppLog WHERE uid = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, uid);
        // A DELETE returns no result row, so a single step runs it to completion.
        _stmt.step();
        // The changed-row count is read on the same connection right after the step, so it reports
        // this DELETE.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Deletes the AppLog rows of several uids in one statement. A null array gives IN (NULL) and an
  // empty array gives IN (); neither deletes anything. A null element matches no row, but the
  // other uids are still applied.
  @Override
  public int deleteLog(final Integer... uid) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("DELETE FROM AppLog WHERE uid in (");
    // The placeholder count equals the array length, so each uid binds to a position of its own.
    final int _inputSize = uid == null ? 1 : uid.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (uid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : uid) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Works like the uid variant but matches the AppLog id column. Ids {4, 9} build IN (?,?),
  // binding 4 at position 1 and 9 at position 2, and the method returns the number of logs
  // removed.
  @Override
  public int deleteLog(final Long... id) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("DELETE FROM AppLog WHERE id in (");
    final int _inputSize = id == null ? 1 : id.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Long _item : id) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Deletes logs strictly older than time across every uid and returns the number removed. A log
  // stamped exactly at time survives.
  @Override
  public int deleteLogs(final long time) {
    return DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM AppLog WHERE time < ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, time);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Removes connection rows strictly older than time and discards the count. clean differs only at
  // the boundary, because it also removes rows stamped exactly at the cutoff.
  @Override
  public void deleteConnections(final long time) {
    DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM AppLogConnection WHERE time < ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, time);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // The values are matched against appLogId, not against the connection's own id. Passing {3}
  // therefore removes every connection belonging to AppLog 3. A null array or an empty array
  // removes nothing.
  @Override
  public void deleteConnection(final Long... id) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("DELETE FROM AppLogConnection WHERE appLogId in (");
    final int _inputSize = id == null ? 1 : id.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Long _item : id) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Deletes one uid's logs older than time. With uid 10 and cutoff 500, uid 10 keeps its rows at
  // 500 and later, other uids are untouched, and the return value is the number deleted.
  @Override
  public int deleteLogs(final int uid, final long time) {
    return DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM AppLog WHERE uid = ? AND time < ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, uid);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, time);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Runs the same DELETE as deleteLog(int): it removes every AppLog of the uid regardless of time
  // and returns the count.
  @Override
  public int deleteAllLogs(final int uid) {
    return DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM AppLog WHERE uid = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, uid);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Empties AppLog and returns how many rows it held. With no filter there are no parameters to
  // bind.
  @Override
  public int deleteAllLogs() {
    return DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM AppLog";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Removes a uid's connections by selecting that uid's AppLog ids in a subquery, and returns the
  // number of connection rows deleted. It must run before the uid's AppLog rows are deleted,
  // because afterwards the subquery finds no ids and nothing is removed.
  @Override
  public int deleteConnection(final int uid) {
    return DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM AppLogConnection WHERE appLogId in (SELECT id FROM AppLog WHERE uid = ?)";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, uid);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Empties AppLogConnection and leaves AppLog as it is; the count is not returned.
  @Override
  public void deleteAllConnections() {
    DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM AppLogConnection";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Removes connection rows at or before now. With now = 1000, a row at 1000 is deleted, whereas
  // deleteConnections(1000) would keep it.
  @Override
  public void clean(final long now) {
    DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM AppLogConnection WHERE time <= ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Removes connection rows whose appLogId no longer names any AppLog, such as those left behind
  // by deleteLogs, deleteAllLogs or cleanLogs. Those deletes touch only AppLog, so this is how
  // their connections get cleared.
  @Override
  public void cleanConnections() {
    DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM AppLogConnection WHERE appLogId NOT in (SELECT id FROM AppLog)";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Deletes AppLog rows whose uid is not in uids and returns the count. The edge cases behave
  // opposite to IN. An empty set gives NOT IN (), which is true for every row, so all logs are
  // deleted. A null set, or any null element, makes NOT IN never true, so nothing is deleted.
  @Override
  public int cleanLogs(final Set<Integer> uids) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("DELETE FROM AppLog WHERE uid NOT in (");
    final int _inputSize = uids == null ? 1 : uids.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (uids == null) {
          _stmt.bindNull(_argIndex);
        } else {
          // The set is walked in its own iteration order. NOT IN does not depend on order; what
          // matters is that each element takes the next position.
          for (Integer _item : uids) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns one page of a uid's AppLog rows, newest first, filtered by LIKE pattern, enabled flag,
  // inclusive time range and network types. Each row is paired with all of its AppLogConnection
  // rows. amount is the page size and offset the number of rows skipped, so amount 20 and offset
  // 40 gives the third page of twenty.
  @Override
  @NonNull
  public List<AppConnection> getAppConnections(final int uid, @Nullable final String searchString,
      final boolean enabled, final Integer[] connections, final int offset, final long min,
      final long max, final int amount) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("SELECT * FROM AppLog WHERE uid = ? AND destination LIKE ? AND enabled = ? AND time BETWEEN ? AND ? AND network_type in (");
    final int _inputSize = connections == null ? 1 : connections.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    // LIMIT and OFFSET are placeholders too, so their positions shift with the number of network
    // types.
    _sb.append(") ORDER BY time DESC LIMIT ");
    _sb.append("?");
    _sb.append(" OFFSET ");
    _sb.append("?");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, uid);
        _argIndex = 2;
        if (searchString == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, searchString);
        }
        _argIndex = 3;
        final int _tmp = enabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, min);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, max);
        _argIndex = 6;
        if (connections == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : connections) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        // The position is computed from _inputSize rather than taken from the loop. That keeps it
        // correct when connections is null and the loop never ran, yet one placeholder exists.
        // With three types at 6, 7 and 8, amount goes to 9 and offset to 10; with null, NULL sits
        // at 6, amount at 7 and offset at 8.
        _argIndex = 6 + _inputSize;
        _stmt.bindLong(_argIndex, amount);
        _argIndex = 7 + _inputSize;
        _stmt.bindLong(_argIndex, offset);
        // Column positions are looked up by name once, before any step. The lookup throws if the
        // result lacks a column, which would mean the AppLog table and these reads disagree.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfDestination = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "destination");
        final int _columnIndexOfIsDomain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_domain");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfNewConnection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection");
        final int _columnIndexOfNewConnectionAllTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection_all_time");
        final int _columnIndexOfBlockedReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "blocked_reason");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "network_type");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfConnectedCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "connected_count");
        // Keyed by AppLog id. Each value is the list that will receive that log's connections and
        // later becomes the AppConnection's appLogConnections.
        final LongSparseArray<ArrayList<AppLogConnection>> _collectionAppLogConnections = new LongSparseArray<ArrayList<AppLogConnection>>();
        // First pass: only the id column is read, to register one empty list per distinct id
        // before any connection is loaded.
        while (_stmt.step()) {
          final Long _tmpKey;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey != null) {
            // If an id appeared twice, containsKey keeps the first list, so both result rows would
            // share that one list.
            if (!_collectionAppLogConnections.containsKey(_tmpKey)) {
              _collectionAppLogConnections.put(_tmpKey, new ArrayList<AppLogConnection>());
            }
          }
        }
        // reset rewinds the statement and keeps its bindings, so the second pass reruns the same
        // query with the same page. Both passes run in the one block given to performBlocking.
        _stmt.reset();
        // Fills the map's lists with matching AppLogConnection rows. It has to run between the
        // passes: after the ids are known and before the lists are handed to results.
        __fetchRelationshipAppLogConnectionAscomLanrorexFirewallDatabaseApplogAppLogConnection(_connection, _collectionAppLogConnections);
        final List<AppConnection> _result = new ArrayList<AppConnection>();
        // Second pass: one AppConnection per row, in the same time DESC order and page as the
        // first pass.
        while (_stmt.step()) {
          final AppLog _tmpAppLog;
          // appLog is null only when every column of the row is NULL; otherwise a full AppLog is
          // built, with NULL integer columns read as 0.
          if (_stmt.isNull(_columnIndexOfId) && _stmt.isNull(_columnIndexOfUid) && _stmt.isNull(_columnIndexOfDestination) && _stmt.isNull(_columnIndexOfIsDomain) && _stmt.isNull(_columnIndexOfEnabled) && _stmt.isNull(_columnIndexOfNewConnection) && _stmt.isNull(_columnIndexOfNewConnectionAllTime) && _stmt.isNull(_columnIndexOfBlockedReason) && _stmt.isNull(_columnIndexOfNetworkType) && _stmt.isNull(_columnIndexOfTime) && _stmt.isNull(_columnIndexOfConnectedCount)) {
            _tmpAppLog = null;
          } else {
            _tmpAppLog = new AppLog();
            _tmpAppLog.id = _stmt.getLong(_columnIndexOfId);
            // Integer columns are read as long and narrowed to the int fields.
            _tmpAppLog.uid = (int) (_stmt.getLong(_columnIndexOfUid));
            if (_stmt.isNull(_columnIndexOfDestination)) {
              _tmpAppLog.destination = null;
            } else {
              _tmpAppLog.destination = _stmt.getText(_columnIndexOfDestination);
            }
            final int _tmp_1;
            _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsDomain));
            _tmpAppLog.isDomain = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = (int) (_stmt.getLong(_columnIndexOfEnabled));
            _tmpAppLog.enabled = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = (int) (_stmt.getLong(_columnIndexOfNewConnection));
            _tmpAppLog.newConnection = _tmp_3 != 0;
            final int _tmp_4;
            _tmp_4 = (int) (_stmt.getLong(_columnIndexOfNewConnectionAllTime));
            _tmpAppLog.newConnectionAllTime = _tmp_4 != 0;
            final String _tmp_5;
            if (_stmt.isNull(_columnIndexOfBlockedReason)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _stmt.getText(_columnIndexOfBlockedReason);
            }
            // The converter turns the stored text back into a blocked reason; a NULL column hands
            // it null.
            _tmpAppLog.blockedReason = BlockedReasonConverter.toBlockedReason(_tmp_5);
            _tmpAppLog.networkType = (int) (_stmt.getLong(_columnIndexOfNetworkType));
            _tmpAppLog.time = _stmt.getLong(_columnIndexOfTime);
            _tmpAppLog.connectedCount = (int) (_stmt.getLong(_columnIndexOfConnectedCount));
          }
          final ArrayList<AppLogConnection> _tmpAppLogConnectionsCollection;
          final Long _tmpKey_1;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey_1 != null) {
            // Finds the list registered in the first pass. It is now filled with the row's
            // connections, or still empty if the row has none.
            _tmpAppLogConnectionsCollection = _collectionAppLogConnections.get(_tmpKey_1);
          } else {
            // Without an id there is nothing to join on, so the row gets a fresh empty list.
            _tmpAppLogConnectionsCollection = new ArrayList<AppLogConnection>();
          }
          final AppConnection _item_1 = new AppConnection();
          _item_1.appLog = _tmpAppLog;
          _item_1.appLogConnections = _tmpAppLogConnectionsCollection;
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns a page of a uid's logs filtered by pattern, time window and types, without the enabled
  // filter, each with its connections. The fixed filters use positions 1 to 4 and the types start
  // at 5; LIMIT and OFFSET follow the types.
  @Override
  @NonNull
  public List<AppConnection> getAppConnections(final int uid, @Nullable final String searchString,
      final Integer[] connections, final int offset, final long min, final long max,
      final int amount) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("SELECT * FROM AppLog WHERE uid = ? AND destination LIKE ? AND time BETWEEN ? AND ? AND network_type in (");
    final int _inputSize = connections == null ? 1 : connections.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(") ORDER BY time DESC LIMIT ");
    _sb.append("?");
    _sb.append(" OFFSET ");
    _sb.append("?");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, uid);
        _argIndex = 2;
        if (searchString == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, searchString);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, min);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, max);
        _argIndex = 5;
        if (connections == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : connections) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        // Two types at positions 5 and 6 put amount at 7 and offset at 8. A null array has its
        // NULL at 5, which puts amount at 6.
        _argIndex = 5 + _inputSize;
        _stmt.bindLong(_argIndex, amount);
        _argIndex = 6 + _inputSize;
        _stmt.bindLong(_argIndex, offset);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfDestination = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "destination");
        final int _columnIndexOfIsDomain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_domain");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfNewConnection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection");
        final int _columnIndexOfNewConnectionAllTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection_all_time");
        final int _columnIndexOfBlockedReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "blocked_reason");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "network_type");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfConnectedCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "connected_count");
        // Only ids of rows inside this page go into the map, so connections are loaded for at most
        // amount logs.
        final LongSparseArray<ArrayList<AppLogConnection>> _collectionAppLogConnections = new LongSparseArray<ArrayList<AppLogConnection>>();
        while (_stmt.step()) {
          final Long _tmpKey;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey != null) {
            if (!_collectionAppLogConnections.containsKey(_tmpKey)) {
              _collectionAppLogConnections.put(_tmpKey, new ArrayList<AppLogConnection>());
            }
          }
        }
        // After reset, stepping starts again from the first row of the same page.
        _stmt.reset();
        __fetchRelationshipAppLogConnectionAscomLanrorexFirewallDatabaseApplogAppLogConnection(_connection, _collectionAppLogConnections);
        final List<AppConnection> _result = new ArrayList<AppConnection>();
        while (_stmt.step()) {
          final AppLog _tmpAppLog;
          if (_stmt.isNull(_columnIndexOfId) && _stmt.isNull(_columnIndexOfUid) && _stmt.isNull(_columnIndexOfDestination) && _stmt.isNull(_columnIndexOfIsDomain) && _stmt.isNull(_columnIndexOfEnabled) && _stmt.isNull(_columnIndexOfNewConnection) && _stmt.isNull(_columnIndexOfNewConnectionAllTime) && _stmt.isNull(_columnIndexOfBlockedReason) && _stmt.isNull(_columnIndexOfNetworkType) && _stmt.isNull(_columnIndexOfTime) && _stmt.isNull(_columnIndexOfConnectedCount)) {
            _tmpAppLog = null;
          } else {
            _tmpAppLog = new AppLog();
            _tmpAppLog.id = _stmt.getLong(_columnIndexOfId);
            _tmpAppLog.uid = (int) (_stmt.getLong(_columnIndexOfUid));
            if (_stmt.isNull(_columnIndexOfDestination)) {
              _tmpAppLog.destination = null;
            } else {
              _tmpAppLog.destination = _stmt.getText(_columnIndexOfDestination);
            }
            final int _tmp;
            _tmp = (int) (_stmt.getLong(_columnIndexOfIsDomain));
            _tmpAppLog.isDomain = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = (int) (_stmt.getLong(_columnIndexOfEnabled));
            _tmpAppLog.enabled = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = (int) (_stmt.getLong(_columnIndexOfNewConnection));
            _tmpAppLog.newConnection = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = (int) (_stmt.getLong(_columnIndexOfNewConnectionAllTime));
            _tmpAppLog.newConnectionAllTime = _tmp_3 != 0;
            final String _tmp_4;
            if (_stmt.isNull(_columnIndexOfBlockedReason)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _stmt.getText(_columnIndexOfBlockedReason);
            }
            _tmpAppLog.blockedReason = BlockedReasonConverter.toBlockedReason(_tmp_4);
            _tmpAppLog.networkType = (int) (_stmt.getLong(_columnIndexOfNetworkType));
            _tmpAppLog.time = _stmt.getLong(_columnIndexOfTime);
            _tmpAppLog.connectedCount = (int) (_stmt.getLong(_columnIndexOfConnectedCount));
          }
          // An AppLog that has no connections still gets a non-null, empty list here, because the
          // first pass registered its id.
          final ArrayList<AppLogConnection> _tmpAppLogConnectionsCollection;
          final Long _tmpKey_1;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey_1 != null) {
            _tmpAppLogConnectionsCollection = _collectionAppLogConnections.get(_tmpKey_1);
          } else {
            _tmpAppLogConnectionsCollection = new ArrayList<AppLogConnection>();
          }
          final AppConnection _item_1 = new AppConnection();
          _item_1.appLog = _tmpAppLog;
          _item_1.appLogConnections = _tmpAppLogConnectionsCollection;
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns a page of a uid's logs filtered by enabled flag, time window and types, each with its
  // connections. The layout is uid 1, enabled 2, min 3, max 4, then the types, amount and offset.
  @Override
  @NonNull
  public List<AppConnection> getAppConnections(final int uid, final boolean enabled,
      final Integer[] connections, final int offset, final long min, final long max,
      final int amount) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("SELECT * FROM AppLog WHERE uid = ? AND enabled = ? AND time BETWEEN ? AND ? AND network_type in (");
    final int _inputSize = connections == null ? 1 : connections.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(") ORDER BY time DESC LIMIT ");
    _sb.append("?");
    _sb.append(" OFFSET ");
    _sb.append("?");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, uid);
        _argIndex = 2;
        final int _tmp = enabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, min);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, max);
        _argIndex = 5;
        if (connections == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : connections) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        // A single type at position 5 leaves amount at 6 and offset at 7.
        _argIndex = 5 + _inputSize;
        _stmt.bindLong(_argIndex, amount);
        _argIndex = 6 + _inputSize;
        _stmt.bindLong(_argIndex, offset);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfDestination = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "destination");
        final int _columnIndexOfIsDomain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_domain");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfNewConnection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection");
        final int _columnIndexOfNewConnectionAllTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection_all_time");
        final int _columnIndexOfBlockedReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "blocked_reason");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "network_type");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfConnectedCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "connected_count");
        final LongSparseArray<ArrayList<AppLogConnection>> _collectionAppLogConnections = new LongSparseArray<ArrayList<AppLogConnection>>();
        while (_stmt.step()) {
          final Long _tmpKey;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey != null) {
            if (!_collectionAppLogConnections.containsKey(_tmpKey)) {
              _collectionAppLogConnections.put(_tmpKey, new ArrayList<AppLogConnection>());
            }
          }
        }
        // The bindings for uid, enabled, range, types, amount and offset survive the reset, so the
        // second pass sees the same rows.
        _stmt.reset();
        __fetchRelationshipAppLogConnectionAscomLanrorexFirewallDatabaseApplogAppLogConnection(_connection, _collectionAppLogConnections);
        final List<AppConnection> _result = new ArrayList<AppConnection>();
        while (_stmt.step()) {
          final AppLog _tmpAppLog;
          if (_stmt.isNull(_columnIndexOfId) && _stmt.isNull(_columnIndexOfUid) && _stmt.isNull(_columnIndexOfDestination) && _stmt.isNull(_columnIndexOfIsDomain) && _stmt.isNull(_columnIndexOfEnabled) && _stmt.isNull(_columnIndexOfNewConnection) && _stmt.isNull(_columnIndexOfNewConnectionAllTime) && _stmt.isNull(_columnIndexOfBlockedReason) && _stmt.isNull(_columnIndexOfNetworkType) && _stmt.isNull(_columnIndexOfTime) && _stmt.isNull(_columnIndexOfConnectedCount)) {
            _tmpAppLog = null;
          } else {
            _tmpAppLog = new AppLog();
            _tmpAppLog.id = _stmt.getLong(_columnIndexOfId);
            _tmpAppLog.uid = (int) (_stmt.getLong(_columnIndexOfUid));
            if (_stmt.isNull(_columnIndexOfDestination)) {
              _tmpAppLog.destination = null;
            } else {
              _tmpAppLog.destination = _stmt.getText(_columnIndexOfDestination);
            }
            final int _tmp_1;
            _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsDomain));
            _tmpAppLog.isDomain = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = (int) (_stmt.getLong(_columnIndexOfEnabled));
            _tmpAppLog.enabled = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = (int) (_stmt.getLong(_columnIndexOfNewConnection));
            _tmpAppLog.newConnection = _tmp_3 != 0;
            final int _tmp_4;
            _tmp_4 = (int) (_stmt.getLong(_columnIndexOfNewConnectionAllTime));
            _tmpAppLog.newConnectionAllTime = _tmp_4 != 0;
            final String _tmp_5;
            if (_stmt.isNull(_columnIndexOfBlockedReason)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _stmt.getText(_columnIndexOfBlockedReason);
            }
            _tmpAppLog.blockedReason = BlockedReasonConverter.toBlockedReason(_tmp_5);
            _tmpAppLog.networkType = (int) (_stmt.getLong(_columnIndexOfNetworkType));
            _tmpAppLog.time = _stmt.getLong(_columnIndexOfTime);
            _tmpAppLog.connectedCount = (int) (_stmt.getLong(_columnIndexOfConnectedCount));
          }
          final ArrayList<AppLogConnection> _tmpAppLogConnectionsCollection;
          final Long _tmpKey_1;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey_1 != null) {
            _tmpAppLogConnectionsCollection = _collectionAppLogConnections.get(_tmpKey_1);
          } else {
            _tmpAppLogConnectionsCollection = new ArrayList<AppLogConnection>();
          }
          final AppConnection _item_1 = new AppConnection();
          _item_1.appLog = _tmpAppLog;
          _item_1.appLogConnections = _tmpAppLogConnectionsCollection;
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns a page of a uid's logs filtered only by time window and types, each with its
  // connections. Types start at position 4.
  @Override
  @NonNull
  public List<AppConnection> getAppConnections(final int uid, final Integer[] connections,
      final int offset, final long min, final long max, final int amount) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("SELECT * FROM AppLog WHERE uid = ? AND time BETWEEN ? AND ? AND network_type in (");
    final int _inputSize = connections == null ? 1 : connections.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(") ORDER BY time DESC LIMIT ");
    _sb.append("?");
    _sb.append(" OFFSET ");
    _sb.append("?");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, uid);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, min);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, max);
        _argIndex = 4;
        if (connections == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : connections) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        // With base 4, types {0, 1, 2} take positions 4, 5 and 6, so amount binds at 7 and offset
        // at 8.
        _argIndex = 4 + _inputSize;
        _stmt.bindLong(_argIndex, amount);
        _argIndex = 5 + _inputSize;
        _stmt.bindLong(_argIndex, offset);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfDestination = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "destination");
        final int _columnIndexOfIsDomain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_domain");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfNewConnection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection");
        final int _columnIndexOfNewConnectionAllTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection_all_time");
        final int _columnIndexOfBlockedReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "blocked_reason");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "network_type");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfConnectedCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "connected_count");
        final LongSparseArray<ArrayList<AppLogConnection>> _collectionAppLogConnections = new LongSparseArray<ArrayList<AppLogConnection>>();
        while (_stmt.step()) {
          final Long _tmpKey;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey != null) {
            if (!_collectionAppLogConnections.containsKey(_tmpKey)) {
              _collectionAppLogConnections.put(_tmpKey, new ArrayList<AppLogConnection>());
            }
          }
        }
        _stmt.reset();
        __fetchRelationshipAppLogConnectionAscomLanrorexFirewallDatabaseApplogAppLogConnection(_connection, _collectionAppLogConnections);
        final List<AppConnection> _result = new ArrayList<AppConnection>();
        while (_stmt.step()) {
          final AppLog _tmpAppLog;
          // A row read back from AppLog always has an id here, so in practice this test never
          // yields a null appLog for these rows.
          if (_stmt.isNull(_columnIndexOfId) && _stmt.isNull(_columnIndexOfUid) && _stmt.isNull(_columnIndexOfDestination) && _stmt.isNull(_columnIndexOfIsDomain) && _stmt.isNull(_columnIndexOfEnabled) && _stmt.isNull(_columnIndexOfNewConnection) && _stmt.isNull(_columnIndexOfNewConnectionAllTime) && _stmt.isNull(_columnIndexOfBlockedReason) && _stmt.isNull(_columnIndexOfNetworkType) && _stmt.isNull(_columnIndexOfTime) && _stmt.isNull(_columnIndexOfConnectedCount)) {
            _tmpAppLog = null;
          } else {
            _tmpAppLog = new AppLog();
            _tmpAppLog.id = _stmt.getLong(_columnIndexOfId);
            _tmpAppLog.uid = (int) (_stmt.getLong(_columnIndexOfUid));
            if (_stmt.isNull(_columnIndexOfDestination)) {
              _tmpAppLog.destination = null;
            } else {
              _tmpAppLog.destination = _stmt.getText(_columnIndexOfDestination);
            }
            final int _tmp;
            _tmp = (int) (_stmt.getLong(_columnIndexOfIsDomain));
            _tmpAppLog.isDomain = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = (int) (_stmt.getLong(_columnIndexOfEnabled));
            _tmpAppLog.enabled = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = (int) (_stmt.getLong(_columnIndexOfNewConnection));
            _tmpAppLog.newConnection = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = (int) (_stmt.getLong(_columnIndexOfNewConnectionAllTime));
            _tmpAppLog.newConnectionAllTime = _tmp_3 != 0;
            final String _tmp_4;
            if (_stmt.isNull(_columnIndexOfBlockedReason)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _stmt.getText(_columnIndexOfBlockedReason);
            }
            _tmpAppLog.blockedReason = BlockedReasonConverter.toBlockedReason(_tmp_4);
            _tmpAppLog.networkType = (int) (_stmt.getLong(_columnIndexOfNetworkType));
            _tmpAppLog.time = _stmt.getLong(_columnIndexOfTime);
            _tmpAppLog.connectedCount = (int) (_stmt.getLong(_columnIndexOfConnectedCount));
          }
          final ArrayList<AppLogConnection> _tmpAppLogConnectionsCollection;
          final Long _tmpKey_1;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey_1 != null) {
            _tmpAppLogConnectionsCollection = _collectionAppLogConnections.get(_tmpKey_1);
          } else {
            _tmpAppLogConnectionsCollection = new ArrayList<AppLogConnection>();
          }
          final AppConnection _item_1 = new AppConnection();
          _item_1.appLog = _tmpAppLog;
          _item_1.appLogConnections = _tmpAppLogConnectionsCollection;
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns a page across every uid filtered by pattern, enabled flag, time window and types, each
  // with its connections. The pattern is position 1 and enabled is 2.
  @Override
  @NonNull
  public List<AppConnection> getAppConnections(@Nullable final String searchString,
      final boolean enabled, final Integer[] connections, final int offset, final long min,
      final long max, final int amount) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("SELECT * FROM AppLog WHERE destination LIKE ? AND enabled = ? AND time BETWEEN ? AND ? AND network_type in (");
    final int _inputSize = connections == null ? 1 : connections.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(") ORDER BY time DESC LIMIT ");
    _sb.append("?");
    _sb.append(" OFFSET ");
    _sb.append("?");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (searchString == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, searchString);
        }
        _argIndex = 2;
        final int _tmp = enabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, min);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, max);
        _argIndex = 5;
        if (connections == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : connections) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        // Four types at positions 5 to 8 put amount at 9 and offset at 10.
        _argIndex = 5 + _inputSize;
        _stmt.bindLong(_argIndex, amount);
        _argIndex = 6 + _inputSize;
        _stmt.bindLong(_argIndex, offset);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfDestination = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "destination");
        final int _columnIndexOfIsDomain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_domain");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfNewConnection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection");
        final int _columnIndexOfNewConnectionAllTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection_all_time");
        final int _columnIndexOfBlockedReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "blocked_reason");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "network_type");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfConnectedCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "connected_count");
        final LongSparseArray<ArrayList<AppLogConnection>> _collectionAppLogConnections = new LongSparseArray<ArrayList<AppLogConnection>>();
        while (_stmt.step()) {
          final Long _tmpKey;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey != null) {
            if (!_collectionAppLogConnections.containsKey(_tmpKey)) {
              _collectionAppLogConnections.put(_tmpKey, new ArrayList<AppLogConnection>());
            }
          }
        }
        // The second pass must follow the fetch so that each list attached to a result is already
        // filled.
        _stmt.reset();
        __fetchRelationshipAppLogConnectionAscomLanrorexFirewallDatabaseApplogAppLogConnection(_connection, _collectionAppLogConnections);
        final List<AppConnection> _result = new ArrayList<AppConnection>();
        while (_stmt.step()) {
          final AppLog _tmpAppLog;
          if (_stmt.isNull(_columnIndexOfId) && _stmt.isNull(_columnIndexOfUid) && _stmt.isNull(_columnIndexOfDestination) && _stmt.isNull(_columnIndexOfIsDomain) && _stmt.isNull(_columnIndexOfEnabled) && _stmt.isNull(_columnIndexOfNewConnection) && _stmt.isNull(_columnIndexOfNewConnectionAllTime) && _stmt.isNull(_columnIndexOfBlockedReason) && _stmt.isNull(_columnIndexOfNetworkType) && _stmt.isNull(_columnIndexOfTime) && _stmt.isNull(_columnIndexOfConnectedCount)) {
            _tmpAppLog = null;
          } else {
            _tmpAppLog = new AppLog();
            _tmpAppLog.id = _stmt.getLong(_columnIndexOfId);
            _tmpAppLog.uid = (int) (_stmt.getLong(_columnIndexOfUid));
            if (_stmt.isNull(_columnIndexOfDestination)) {
              _tmpAppLog.destination = null;
            } else {
              _tmpAppLog.destination = _stmt.getText(_columnIndexOfDestination);
            }
            final int _tmp_1;
            _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsDomain));
            _tmpAppLog.isDomain = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = (int) (_stmt.getLong(_columnIndexOfEnabled));
            _tmpAppLog.enabled = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = (int) (_stmt.getLong(_columnIndexOfNewConnection));
            _tmpAppLog.newConnection = _tmp_3 != 0;
            final int _tmp_4;
            _tmp_4 = (int) (_stmt.getLong(_columnIndexOfNewConnectionAllTime));
            _tmpAppLog.newConnectionAllTime = _tmp_4 != 0;
            final String _tmp_5;
            if (_stmt.isNull(_columnIndexOfBlockedReason)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _stmt.getText(_columnIndexOfBlockedReason);
            }
            _tmpAppLog.blockedReason = BlockedReasonConverter.toBlockedReason(_tmp_5);
            _tmpAppLog.networkType = (int) (_stmt.getLong(_columnIndexOfNetworkType));
            _tmpAppLog.time = _stmt.getLong(_columnIndexOfTime);
            _tmpAppLog.connectedCount = (int) (_stmt.getLong(_columnIndexOfConnectedCount));
          }
          final ArrayList<AppLogConnection> _tmpAppLogConnectionsCollection;
          final Long _tmpKey_1;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey_1 != null) {
            _tmpAppLogConnectionsCollection = _collectionAppLogConnections.get(_tmpKey_1);
          } else {
            _tmpAppLogConnectionsCollection = new ArrayList<AppLogConnection>();
          }
          final AppConnection _item_1 = new AppConnection();
          _item_1.appLog = _tmpAppLog;
          _item_1.appLogConnections = _tmpAppLogConnectionsCollection;
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns a page across every uid filtered by pattern, time window and types, each with its
  // connections. The types start at position 4.
  @Override
  @NonNull
  public List<AppConnection> getAppConnections(@Nullable final String searchString,
      final Integer[] connections, final int offset, final long min, final long max,
      final int amount) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("SELECT * FROM AppLog WHERE destination LIKE ? AND time BETWEEN ? AND ? AND network_type in (");
    final int _inputSize = connections == null ? 1 : connections.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(") ORDER BY time DESC LIMIT ");
    _sb.append("?");
    _sb.append(" OFFSET ");
    _sb.append("?");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (searchString == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, searchString);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, min);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, max);
        _argIndex = 4;
        if (connections == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : connections) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        // Types {3} at position 4 put amount at 5 and offset at 6; a null array does the same,
        // with NULL at 4.
        _argIndex = 4 + _inputSize;
        _stmt.bindLong(_argIndex, amount);
        _argIndex = 5 + _inputSize;
        _stmt.bindLong(_argIndex, offset);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfDestination = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "destination");
        final int _columnIndexOfIsDomain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_domain");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfNewConnection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection");
        final int _columnIndexOfNewConnectionAllTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection_all_time");
        final int _columnIndexOfBlockedReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "blocked_reason");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "network_type");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfConnectedCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "connected_count");
        final LongSparseArray<ArrayList<AppLogConnection>> _collectionAppLogConnections = new LongSparseArray<ArrayList<AppLogConnection>>();
        while (_stmt.step()) {
          final Long _tmpKey;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey != null) {
            if (!_collectionAppLogConnections.containsKey(_tmpKey)) {
              _collectionAppLogConnections.put(_tmpKey, new ArrayList<AppLogConnection>());
            }
          }
        }
        _stmt.reset();
        __fetchRelationshipAppLogConnectionAscomLanrorexFirewallDatabaseApplogAppLogConnection(_connection, _collectionAppLogConnections);
        final List<AppConnection> _result = new ArrayList<AppConnection>();
        while (_stmt.step()) {
          final AppLog _tmpAppLog;
          if (_stmt.isNull(_columnIndexOfId) && _stmt.isNull(_columnIndexOfUid) && _stmt.isNull(_columnIndexOfDestination) && _stmt.isNull(_columnIndexOfIsDomain) && _stmt.isNull(_columnIndexOfEnabled) && _stmt.isNull(_columnIndexOfNewConnection) && _stmt.isNull(_columnIndexOfNewConnectionAllTime) && _stmt.isNull(_columnIndexOfBlockedReason) && _stmt.isNull(_columnIndexOfNetworkType) && _stmt.isNull(_columnIndexOfTime) && _stmt.isNull(_columnIndexOfConnectedCount)) {
            _tmpAppLog = null;
          } else {
            _tmpAppLog = new AppLog();
            _tmpAppLog.id = _stmt.getLong(_columnIndexOfId);
            _tmpAppLog.uid = (int) (_stmt.getLong(_columnIndexOfUid));
            if (_stmt.isNull(_columnIndexOfDestination)) {
              _tmpAppLog.destination = null;
            } else {
              _tmpAppLog.destination = _stmt.getText(_columnIndexOfDestination);
            }
            final int _tmp;
            _tmp = (int) (_stmt.getLong(_columnIndexOfIsDomain));
            _tmpAppLog.isDomain = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = (int) (_stmt.getLong(_columnIndexOfEnabled));
            _tmpAppLog.enabled = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = (int) (_stmt.getLong(_columnIndexOfNewConnection));
            _tmpAppLog.newConnection = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = (int) (_stmt.getLong(_columnIndexOfNewConnectionAllTime));
            _tmpAppLog.newConnectionAllTime = _tmp_3 != 0;
            final String _tmp_4;
            if (_stmt.isNull(_columnIndexOfBlockedReason)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _stmt.getText(_columnIndexOfBlockedReason);
            }
            _tmpAppLog.blockedReason = BlockedReasonConverter.toBlockedReason(_tmp_4);
            _tmpAppLog.networkType = (int) (_stmt.getLong(_columnIndexOfNetworkType));
            _tmpAppLog.time = _stmt.getLong(_columnIndexOfTime);
            _tmpAppLog.connectedCount = (int) (_stmt.getLong(_columnIndexOfConnectedCount));
          }
          final ArrayList<AppLogConnection> _tmpAppLogConnectionsCollection;
          final Long _tmpKey_1;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey_1 != null) {
            _tmpAppLogConnectionsCollection = _collectionAppLogConnections.get(_tmpKey_1);
          } else {
            _tmpAppLogConnectionsCollection = new ArrayList<AppLogConnection>();
          }
          final AppConnection _item_1 = new AppConnection();
          _item_1.appLog = _tmpAppLog;
          _item_1.appLogConnections = _tmpAppLogConnectionsCollection;
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns a page across every uid filtered by enabled flag, time window and types, each with its
  // connections. enabled takes position 1.
  @Override
  @NonNull
  public List<AppConnection> getAppConnections(final boolean enabled, final Integer[] connections,
      final int offset, final long min, final long max, final int amount) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("SELECT * FROM AppLog WHERE enabled = ? AND time BETWEEN ? AND ? AND network_type in (");
    final int _inputSize = connections == null ? 1 : connections.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(") ORDER BY time DESC LIMIT ");
    _sb.append("?");
    _sb.append(" OFFSET ");
    _sb.append("?");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = enabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, min);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, max);
        _argIndex = 4;
        if (connections == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : connections) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        // Types begin at 4 because enabled, min and max fill positions 1 to 3. Two types at 4 and
        // 5 put amount at 6 and offset at 7.
        _argIndex = 4 + _inputSize;
        _stmt.bindLong(_argIndex, amount);
        _argIndex = 5 + _inputSize;
        _stmt.bindLong(_argIndex, offset);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfDestination = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "destination");
        final int _columnIndexOfIsDomain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_domain");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfNewConnection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection");
        final int _columnIndexOfNewConnectionAllTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection_all_time");
        final int _columnIndexOfBlockedReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "blocked_reason");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "network_type");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfConnectedCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "connected_count");
        final LongSparseArray<ArrayList<AppLogConnection>> _collectionAppLogConnections = new LongSparseArray<ArrayList<AppLogConnection>>();
        while (_stmt.step()) {
          final Long _tmpKey;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey != null) {
            if (!_collectionAppLogConnections.containsKey(_tmpKey)) {
              _collectionAppLogConnections.put(_tmpKey, new ArrayList<AppLogConnection>());
            }
          }
        }
        _stmt.reset();
        __fetchRelationshipAppLogConnectionAscomLanrorexFirewallDatabaseApplogAppLogConnection(_connection, _collectionAppLogConnections);
        final List<AppConnection> _result = new ArrayList<AppConnection>();
        while (_stmt.step()) {
          final AppLog _tmpAppLog;
          if (_stmt.isNull(_columnIndexOfId) && _stmt.isNull(_columnIndexOfUid) && _stmt.isNull(_columnIndexOfDestination) && _stmt.isNull(_columnIndexOfIsDomain) && _stmt.isNull(_columnIndexOfEnabled) && _stmt.isNull(_columnIndexOfNewConnection) && _stmt.isNull(_columnIndexOfNewConnectionAllTime) && _stmt.isNull(_columnIndexOfBlockedReason) && _stmt.isNull(_columnIndexOfNetworkType) && _stmt.isNull(_columnIndexOfTime) && _stmt.isNull(_columnIndexOfConnectedCount)) {
            _tmpAppLog = null;
          } else {
            _tmpAppLog = new AppLog();
            _tmpAppLog.id = _stmt.getLong(_columnIndexOfId);
            _tmpAppLog.uid = (int) (_stmt.getLong(_columnIndexOfUid));
            if (_stmt.isNull(_columnIndexOfDestination)) {
              _tmpAppLog.destination = null;
            } else {
              _tmpAppLog.destination = _stmt.getText(_columnIndexOfDestination);
            }
            final int _tmp_1;
            _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsDomain));
            _tmpAppLog.isDomain = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = (int) (_stmt.getLong(_columnIndexOfEnabled));
            _tmpAppLog.enabled = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = (int) (_stmt.getLong(_columnIndexOfNewConnection));
            _tmpAppLog.newConnection = _tmp_3 != 0;
            final int _tmp_4;
            _tmp_4 = (int) (_stmt.getLong(_columnIndexOfNewConnectionAllTime));
            _tmpAppLog.newConnectionAllTime = _tmp_4 != 0;
            final String _tmp_5;
            if (_stmt.isNull(_columnIndexOfBlockedReason)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _stmt.getText(_columnIndexOfBlockedReason);
            }
            _tmpAppLog.blockedReason = BlockedReasonConverter.toBlockedReason(_tmp_5);
            _tmpAppLog.networkType = (int) (_stmt.getLong(_columnIndexOfNetworkType));
            _tmpAppLog.time = _stmt.getLong(_columnIndexOfTime);
            _tmpAppLog.connectedCount = (int) (_stmt.getLong(_columnIndexOfConnectedCount));
          }
          final ArrayList<AppLogConnection> _tmpAppLogConnectionsCollection;
          final Long _tmpKey_1;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey_1 != null) {
            _tmpAppLogConnectionsCollection = _collectionAppLogConnections.get(_tmpKey_1);
          } else {
            _tmpAppLogConnectionsCollection = new ArrayList<AppLogConnection>();
          }
          final AppConnection _item_1 = new AppConnection();
          _item_1.appLog = _tmpAppLog;
          _item_1.appLogConnections = _tmpAppLogConnectionsCollection;
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns a page filtered only by the inclusive time window and the types, across every uid,
  // each with its connections. The types start at position 3.
  @Override
  @NonNull
  public List<AppConnection> getAppConnections(final Integer[] connections, final int offset,
      final long min, final long max, final int amount) {
    final StringBuilder _sb = new StringBuilder();
    _sb.append("SELECT * FROM AppLog WHERE time BETWEEN ? AND ? AND network_type in (");
    final int _inputSize = connections == null ? 1 : connections.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(") ORDER BY time DESC LIMIT ");
    _sb.append("?");
    _sb.append(" OFFSET ");
    _sb.append("?");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, min);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, max);
        _argIndex = 3;
        if (connections == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : connections) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        // With types {1} at position 3, amount binds at 4 and offset at 5.
        _argIndex = 3 + _inputSize;
        _stmt.bindLong(_argIndex, amount);
        _argIndex = 4 + _inputSize;
        _stmt.bindLong(_argIndex, offset);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfDestination = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "destination");
        final int _columnIndexOfIsDomain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_domain");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfNewConnection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection");
        final int _columnIndexOfNewConnectionAllTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection_all_time");
        final int _columnIndexOfBlockedReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "blocked_reason");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "network_type");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfConnectedCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "connected_count");
        final LongSparseArray<ArrayList<AppLogConnection>> _collectionAppLogConnections = new LongSparseArray<ArrayList<AppLogConnection>>();
        while (_stmt.step()) {
          final Long _tmpKey;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey != null) {
            if (!_collectionAppLogConnections.containsKey(_tmpKey)) {
              _collectionAppLogConnections.put(_tmpKey, new ArrayList<AppLogConnection>());
            }
          }
        }
        // Fetching between the passes costs one extra query per page, or more for a map with over
        // 999 ids, rather than one query per log.
        _stmt.reset();
        __fetchRelationshipAppLogConnectionAscomLanrorexFirewallDatabaseApplogAppLogConnection(_connection, _collectionAppLogConnections);
        final List<AppConnection> _result = new ArrayList<AppConnection>();
        while (_stmt.step()) {
          final AppLog _tmpAppLog;
          if (_stmt.isNull(_columnIndexOfId) && _stmt.isNull(_columnIndexOfUid) && _stmt.isNull(_columnIndexOfDestination) && _stmt.isNull(_columnIndexOfIsDomain) && _stmt.isNull(_columnIndexOfEnabled) && _stmt.isNull(_columnIndexOfNewConnection) && _stmt.isNull(_columnIndexOfNewConnectionAllTime) && _stmt.isNull(_columnIndexOfBlockedReason) && _stmt.isNull(_columnIndexOfNetworkType) && _stmt.isNull(_columnIndexOfTime) && _stmt.isNull(_columnIndexOfConnectedCount)) {
            _tmpAppLog = null;
          } else {
            _tmpAppLog = new AppLog();
            _tmpAppLog.id = _stmt.getLong(_columnIndexOfId);
            _tmpAppLog.uid = (int) (_stmt.getLong(_columnIndexOfUid));
            if (_stmt.isNull(_columnIndexOfDestination)) {
              _tmpAppLog.destination = null;
            } else {
              _tmpAppLog.destination = _stmt.getText(_columnIndexOfDestination);
            }
            final int _tmp;
            _tmp = (int) (_stmt.getLong(_columnIndexOfIsDomain));
            _tmpAppLog.isDomain = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = (int) (_stmt.getLong(_columnIndexOfEnabled));
            _tmpAppLog.enabled = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = (int) (_stmt.getLong(_columnIndexOfNewConnection));
            _tmpAppLog.newConnection = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = (int) (_stmt.getLong(_columnIndexOfNewConnectionAllTime));
            _tmpAppLog.newConnectionAllTime = _tmp_3 != 0;
            final String _tmp_4;
            if (_stmt.isNull(_columnIndexOfBlockedReason)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _stmt.getText(_columnIndexOfBlockedReason);
            }
            _tmpAppLog.blockedReason = BlockedReasonConverter.toBlockedReason(_tmp_4);
            _tmpAppLog.networkType = (int) (_stmt.getLong(_columnIndexOfNetworkType));
            _tmpAppLog.time = _stmt.getLong(_columnIndexOfTime);
            _tmpAppLog.connectedCount = (int) (_stmt.getLong(_columnIndexOfConnectedCount));
          }
          final ArrayList<AppLogConnection> _tmpAppLogConnectionsCollection;
          final Long _tmpKey_1;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey_1 != null) {
            _tmpAppLogConnectionsCollection = _collectionAppLogConnections.get(_tmpKey_1);
          } else {
            _tmpAppLogConnectionsCollection = new ArrayList<AppLogConnection>();
          }
          final AppConnection _item_1 = new AppConnection();
          _item_1.appLog = _tmpAppLog;
          _item_1.appLogConnections = _tmpAppLogConnectionsCollection;
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns the newest AppLog whose destination equals the argument exactly, with no wildcards,
  // across every uid, or null if none exists. A null destination compares as = NULL, which is
  // never true, so the result is null. No connections are loaded.
  @Override
  @Nullable
  public AppLog getAppLog(@Nullable final String destination) {
    final String _sql = "SELECT * FROM AppLog WHERE destination = ? ORDER BY time DESC LIMIT 1";
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (destination == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, destination);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfDestination = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "destination");
        final int _columnIndexOfIsDomain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_domain");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfNewConnection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection");
        final int _columnIndexOfNewConnectionAllTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection_all_time");
        final int _columnIndexOfBlockedReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "blocked_reason");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "network_type");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfConnectedCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "connected_count");
        final AppLog _result;
        // LIMIT 1 leaves at most one row, so a single step decides between a filled AppLog and
        // null.
        if (_stmt.step()) {
          _result = new AppLog();
          _result.id = _stmt.getLong(_columnIndexOfId);
          _result.uid = (int) (_stmt.getLong(_columnIndexOfUid));
          if (_stmt.isNull(_columnIndexOfDestination)) {
            _result.destination = null;
          } else {
            _result.destination = _stmt.getText(_columnIndexOfDestination);
          }
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsDomain));
          _result.isDomain = _tmp != 0;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfEnabled));
          _result.enabled = _tmp_1 != 0;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfNewConnection));
          _result.newConnection = _tmp_2 != 0;
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfNewConnectionAllTime));
          _result.newConnectionAllTime = _tmp_3 != 0;
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfBlockedReason)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfBlockedReason);
          }
          _result.blockedReason = BlockedReasonConverter.toBlockedReason(_tmp_4);
          _result.networkType = (int) (_stmt.getLong(_columnIndexOfNetworkType));
          _result.time = _stmt.getLong(_columnIndexOfTime);
          _result.connectedCount = (int) (_stmt.getLong(_columnIndexOfConnectedCount));
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns the newest AppLog for one destination and uid, or null. The same exact-match and
  // null-destination rules apply as in the single-argument lookup.
  @Override
  @Nullable
  public AppLog getAppLog(@Nullable final String destination, final int uid) {
    final String _sql = "SELECT * FROM AppLog WHERE destination = ? AND uid = ? ORDER BY time DESC LIMIT 1";
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (destination == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, destination);
        }
        _argIndex = 2;
        // uid is position 2, directly after the destination text.
        _stmt.bindLong(_argIndex, uid);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfDestination = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "destination");
        final int _columnIndexOfIsDomain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_domain");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfNewConnection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection");
        final int _columnIndexOfNewConnectionAllTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection_all_time");
        final int _columnIndexOfBlockedReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "blocked_reason");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "network_type");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfConnectedCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "connected_count");
        final AppLog _result;
        if (_stmt.step()) {
          _result = new AppLog();
          _result.id = _stmt.getLong(_columnIndexOfId);
          _result.uid = (int) (_stmt.getLong(_columnIndexOfUid));
          if (_stmt.isNull(_columnIndexOfDestination)) {
            _result.destination = null;
          } else {
            _result.destination = _stmt.getText(_columnIndexOfDestination);
          }
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsDomain));
          _result.isDomain = _tmp != 0;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfEnabled));
          _result.enabled = _tmp_1 != 0;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfNewConnection));
          _result.newConnection = _tmp_2 != 0;
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfNewConnectionAllTime));
          _result.newConnectionAllTime = _tmp_3 != 0;
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfBlockedReason)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfBlockedReason);
          }
          _result.blockedReason = BlockedReasonConverter.toBlockedReason(_tmp_4);
          _result.networkType = (int) (_stmt.getLong(_columnIndexOfNetworkType));
          _result.time = _stmt.getLong(_columnIndexOfTime);
          _result.connectedCount = (int) (_stmt.getLong(_columnIndexOfConnectedCount));
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns the newest AppLog matching the destination, the uid, a network_type equal to
  // connection, and the enabled flag, or null when no row matches all four.
  @Override
  @Nullable
  public AppLog getAppLog(@Nullable final String destination, final int uid, final int connection,
      final boolean enabled) {
    final String _sql = "SELECT * FROM AppLog WHERE (destination = ?) AND uid = ? AND network_type = ? AND enabled = ? ORDER BY time DESC LIMIT 1";
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (destination == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, destination);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, uid);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, connection);
        _argIndex = 4;
        // enabled binds as 1 or 0, so false matches the rows stored with 0.
        final int _tmp = enabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfDestination = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "destination");
        final int _columnIndexOfIsDomain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_domain");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfNewConnection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection");
        final int _columnIndexOfNewConnectionAllTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection_all_time");
        final int _columnIndexOfBlockedReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "blocked_reason");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "network_type");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfConnectedCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "connected_count");
        final AppLog _result;
        if (_stmt.step()) {
          _result = new AppLog();
          _result.id = _stmt.getLong(_columnIndexOfId);
          _result.uid = (int) (_stmt.getLong(_columnIndexOfUid));
          if (_stmt.isNull(_columnIndexOfDestination)) {
            _result.destination = null;
          } else {
            _result.destination = _stmt.getText(_columnIndexOfDestination);
          }
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsDomain));
          _result.isDomain = _tmp_1 != 0;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfEnabled));
          _result.enabled = _tmp_2 != 0;
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfNewConnection));
          _result.newConnection = _tmp_3 != 0;
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfNewConnectionAllTime));
          _result.newConnectionAllTime = _tmp_4 != 0;
          final String _tmp_5;
          if (_stmt.isNull(_columnIndexOfBlockedReason)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfBlockedReason);
          }
          _result.blockedReason = BlockedReasonConverter.toBlockedReason(_tmp_5);
          _result.networkType = (int) (_stmt.getLong(_columnIndexOfNetworkType));
          _result.time = _stmt.getLong(_columnIndexOfTime);
          _result.connectedCount = (int) (_stmt.getLong(_columnIndexOfConnectedCount));
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns up to limit AppLog rows of one uid at or after time, newest first, keeping only rows
  // flagged new_connection_all_time or with enabled 0. Connections are not attached. A negative
  // limit is treated by SQLite as no limit.
  @Override
  @NonNull
  public List<AppLog> getAppLogs(final int uid, final long time, final int limit) {
    // The parentheses matter: AND binds tighter than OR, so without them rows with enabled = 0
    // would match for any uid and any time.
    final String _sql = "SELECT * FROM AppLog WHERE uid = ? AND (new_connection_all_time = 1 or enabled = 0) AND time >= ? ORDER BY time DESC LIMIT ?";
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, uid);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, time);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfDestination = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "destination");
        final int _columnIndexOfIsDomain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_domain");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfNewConnection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection");
        final int _columnIndexOfNewConnectionAllTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection_all_time");
        final int _columnIndexOfBlockedReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "blocked_reason");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "network_type");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfConnectedCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "connected_count");
        final List<AppLog> _result = new ArrayList<AppLog>();
        // Every row becomes an AppLog; unlike the paged reads, there is no all-NULL check.
        while (_stmt.step()) {
          final AppLog _item;
          _item = new AppLog();
          _item.id = _stmt.getLong(_columnIndexOfId);
          _item.uid = (int) (_stmt.getLong(_columnIndexOfUid));
          if (_stmt.isNull(_columnIndexOfDestination)) {
            _item.destination = null;
          } else {
            _item.destination = _stmt.getText(_columnIndexOfDestination);
          }
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsDomain));
          _item.isDomain = _tmp != 0;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfEnabled));
          _item.enabled = _tmp_1 != 0;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfNewConnection));
          _item.newConnection = _tmp_2 != 0;
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfNewConnectionAllTime));
          _item.newConnectionAllTime = _tmp_3 != 0;
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfBlockedReason)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfBlockedReason);
          }
          _item.blockedReason = BlockedReasonConverter.toBlockedReason(_tmp_4);
          _item.networkType = (int) (_stmt.getLong(_columnIndexOfNetworkType));
          _item.time = _stmt.getLong(_columnIndexOfTime);
          _item.connectedCount = (int) (_stmt.getLong(_columnIndexOfConnectedCount));
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists the uid of every AppLog with this exact destination, newest first. A uid appears once
  // per matching row, so duplicates are possible, and a null destination returns an empty list.
  @Override
  @NonNull
  public List<Integer> getApps(@Nullable final String destination) {
    final String _sql = "SELECT uid FROM AppLog WHERE destination = ? ORDER BY time DESC";
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (destination == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, destination);
        }
        final List<Integer> _result = new ArrayList<Integer>();
        while (_stmt.step()) {
          final Integer _item;
          // Only one column is selected, so it is read by position 0. A NULL uid becomes a null
          // element instead of 0.
          if (_stmt.isNull(0)) {
            _item = null;
          } else {
            _item = (int) (_stmt.getLong(0));
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sums connected_count over the rows for a destination at or after min whose enabled column
  // equals established. SUM over no rows gives NULL, which getLong reads as 0, so an unknown
  // destination yields 0.
  @Override
  public int getConnectionCount(@Nullable final String destination, final long min,
      final boolean established) {
    final String _sql = "SELECT SUM(connected_count) FROM AppLog WHERE destination = ? AND time >= ? AND enabled = ?";
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (destination == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, destination);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, min);
        _argIndex = 3;
        final int _tmp = established ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        final int _result;
        if (_stmt.step()) {
          // A sum above Integer.MAX_VALUE wraps when narrowed to int.
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns every AppLog with new_connection = 1 at or after time, oldest first and without
  // paging, each paired with its connections.
  @Override
  @NonNull
  public List<AppConnection> getNewConnection(final long time) {
    // ORDER BY time ASC here, unlike the paged reads, so the earliest new entry comes first.
    final String _sql = "SELECT * FROM AppLog WHERE new_connection = 1 AND time >= ? ORDER BY time ASC";
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, time);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfDestination = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "destination");
        final int _columnIndexOfIsDomain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_domain");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfNewConnection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection");
        final int _columnIndexOfNewConnectionAllTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "new_connection_all_time");
        final int _columnIndexOfBlockedReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "blocked_reason");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "network_type");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfConnectedCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "connected_count");
        final LongSparseArray<ArrayList<AppLogConnection>> _collectionAppLogConnections = new LongSparseArray<ArrayList<AppLogConnection>>();
        // This query has no LIMIT, so every matching id goes into the map. More than 999 ids send
        // the connection fetch down its batching path.
        while (_stmt.step()) {
          final Long _tmpKey;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey != null) {
            if (!_collectionAppLogConnections.containsKey(_tmpKey)) {
              _collectionAppLogConnections.put(_tmpKey, new ArrayList<AppLogConnection>());
            }
          }
        }
        _stmt.reset();
        __fetchRelationshipAppLogConnectionAscomLanrorexFirewallDatabaseApplogAppLogConnection(_connection, _collectionAppLogConnections);
        final List<AppConnection> _result = new ArrayList<AppConnection>();
        while (_stmt.step()) {
          final AppLog _tmpAppLog;
          if (_stmt.isNull(_columnIndexOfId) && _stmt.isNull(_columnIndexOfUid) && _stmt.isNull(_columnIndexOfDestination) && _stmt.isNull(_columnIndexOfIsDomain) && _stmt.isNull(_columnIndexOfEnabled) && _stmt.isNull(_columnIndexOfNewConnection) && _stmt.isNull(_columnIndexOfNewConnectionAllTime) && _stmt.isNull(_columnIndexOfBlockedReason) && _stmt.isNull(_columnIndexOfNetworkType) && _stmt.isNull(_columnIndexOfTime) && _stmt.isNull(_columnIndexOfConnectedCount)) {
            _tmpAppLog = null;
          } else {
            _tmpAppLog = new AppLog();
            _tmpAppLog.id = _stmt.getLong(_columnIndexOfId);
            _tmpAppLog.uid = (int) (_stmt.getLong(_columnIndexOfUid));
            if (_stmt.isNull(_columnIndexOfDestination)) {
              _tmpAppLog.destination = null;
            } else {
              _tmpAppLog.destination = _stmt.getText(_columnIndexOfDestination);
            }
            final int _tmp;
            _tmp = (int) (_stmt.getLong(_columnIndexOfIsDomain));
            _tmpAppLog.isDomain = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = (int) (_stmt.getLong(_columnIndexOfEnabled));
            _tmpAppLog.enabled = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = (int) (_stmt.getLong(_columnIndexOfNewConnection));
            _tmpAppLog.newConnection = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = (int) (_stmt.getLong(_columnIndexOfNewConnectionAllTime));
            _tmpAppLog.newConnectionAllTime = _tmp_3 != 0;
            final String _tmp_4;
            if (_stmt.isNull(_columnIndexOfBlockedReason)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _stmt.getText(_columnIndexOfBlockedReason);
            }
            _tmpAppLog.blockedReason = BlockedReasonConverter.toBlockedReason(_tmp_4);
            _tmpAppLog.networkType = (int) (_stmt.getLong(_columnIndexOfNetworkType));
            _tmpAppLog.time = _stmt.getLong(_columnIndexOfTime);
            _tmpAppLog.connectedCount = (int) (_stmt.getLong(_columnIndexOfConnectedCount));
          }
          final ArrayList<AppLogConnection> _tmpAppLogConnectionsCollection;
          final Long _tmpKey_1;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfId);
          }
          // Rows with an id take the list the fetch filled; the other branch covers only a NULL
          // id.
          if (_tmpKey_1 != null) {
            _tmpAppLogConnectionsCollection = _collectionAppLogConnections.get(_tmpKey_1);
          } else {
            _tmpAppLogConnectionsCollection = new ArrayList<AppLogConnection>();
          }
          final AppConnection _item = new AppConnection();
          _item.appLog = _tmpAppLog;
          _item.appLogConnections = _tmpAppLogConnectionsCollection;
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Loads AppLogConnection rows for every key in _map and appends each to the list stored under
  // its appLogId. Callers fill _map with empty lists first, so keys without connections keep an
  // empty list. It uses the caller's connection and therefore runs inside the caller's
  // performBlocking block.
  private void __fetchRelationshipAppLogConnectionAscomLanrorexFirewallDatabaseApplogAppLogConnection(
      @NonNull final SQLiteConnection _connection,
      @NonNull final LongSparseArray<ArrayList<AppLogConnection>> _map) {
    // No ids means no query and no lists to fill.
    if (_map.isEmpty()) {
      return;
    }
    // Above 999 keys, the work is split into batches that each call back into this method. This
    // keeps every IN list within 999 bound parameters, the limit SQLite builds have long enforced
    // by default. For 2500 ids that means three queries.
    if (_map.size() > 999) {
      RelationUtil.recursiveFetchLongSparseArray(_map, true, (map) -> {
        __fetchRelationshipAppLogConnectionAscomLanrorexFirewallDatabaseApplogAppLogConnection(_connection, map);
        // The callback is a Kotlin function returning Unit, so it returns Unit.INSTANCE.
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = new StringBuilder();
    // The column list is fixed, so the reads below can use positions 0 to 6 directly.
    _stringBuilder.append("SELECT `id`,`appLogId`,`ip`,`time`,`port`,`protocol`,`version` FROM `AppLogConnection` WHERE `appLogId` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    int _argIndex = 1;
    // Keys are bound in the map's key order, one per placeholder, as longs.
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    try {
      // getColumnIndex returns -1 instead of throwing when the column is absent. In that case no
      // rows are read and every list stays empty.
      final int _columnIndexOfAppLogId = SQLiteStatementUtil.getColumnIndex(_stmt, "appLogId");
      if (_columnIndexOfAppLogId != -1) {
        while (_stmt.step()) {
          // Each row is routed by its appLogId to the matching list; a row whose appLogId has no
          // list is skipped.
          final ArrayList<AppLogConnection> _tmpRelation = _map.get(_stmt.getLong(_columnIndexOfAppLogId));
          if (_tmpRelation != null) {
            final AppLogConnection _item_1 = new AppLogConnection();
            final long _tmp;
            // Positions follow the SELECT list: 0 id, 1 appLogId, 2 ip, 3 time, 4 port, 5
            // protocol, 6 version.
            _tmp = _stmt.getLong(0);
            _item_1.id = _tmp;
            final long _tmp_1;
            _tmp_1 = _stmt.getLong(1);
            _item_1.appLogId = _tmp_1;
            final String _tmp_2;
            if (_stmt.isNull(2)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _stmt.getText(2);
            }
            _item_1.ip = _tmp_2;
            final long _tmp_3;
            _tmp_3 = _stmt.getLong(3);
            _item_1.time = _tmp_3;
            final int _tmp_4;
            _tmp_4 = (int) (_stmt.getLong(4));
            _item_1.port = _tmp_4;
            final int _tmp_5;
            _tmp_5 = (int) (_stmt.getLong(5));
            _item_1.protocol = _tmp_5;
            final int _tmp_6;
            _tmp_6 = (int) (_stmt.getLong(6));
            _item_1.version = _tmp_6;
            // No ORDER BY is given, so the order of connections within a list is whatever SQLite
            // returns.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _stmt.close();
    }
  }

  // Returns an empty list: every conversion here calls BlockedReasonConverter's static methods, so
  // no converter object has to be supplied to this class.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
