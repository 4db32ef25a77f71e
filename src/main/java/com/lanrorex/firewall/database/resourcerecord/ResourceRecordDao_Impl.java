package com.lanrorex.firewall.database.resourcerecord;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ResourceRecordDao_Impl implements ResourceRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<ResourceRecord> __insertAdapterOfResourceRecord;

  public ResourceRecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Bind indexes 1 to 5 follow the column order in createQuery.
    this.__insertAdapterOfResourceRecord = new EntityInsertAdapter<ResourceRecord>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ResourceRecord entity) {
        // An id of 0 becomes NULL through nullif in createQuery, so SQLite assigns a new rowid.
        statement.bindLong(1, entity.id);
        if (entity.qName == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.qName);
        }
        if (entity.resource == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.resource);
        }
        statement.bindLong(4, entity.time);
        statement.bindLong(5, entity.ttl);
      }

      @Override
      @NonNull
      protected String createQuery() {
        // The unique index on (resource, qname) makes a repeated answer replace the older row, so
        // its time and ttl are refreshed instead of a second row being added.
        return "INSERT OR REPLACE INTO `ResourceRecord` (`id`,`qname`,`resource`,`time`,`ttl`) VALUES (nullif(?, 0),?,?,?,?)";
      }
    };
  }

  @Override
  public void insert(@NonNull final ResourceRecord resourceRecord) {
    // Writable connection, inside a transaction.
    DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      __insertAdapterOfResourceRecord.insert(_connection, resourceRecord);
      return null;
    });
  }

  // The name of the newest record for this address, or null when no record holds it.
  @Override
  @Nullable
  public String getDNS(@Nullable final String resource) {
    final String _sql = "SELECT qname FROM ResourceRecord WHERE resource = ? ORDER BY time DESC LIMIT 1";
    // Read-only connection, inside a transaction.
    return DBUtil.performBlocking(this.__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null address binds NULL, which matches no row, so the result is null.
        if (resource == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, resource);
        }
        final String _result;
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null;
          } else {
            _result = _stmt.getText(0);
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Deletes the records whose time to live (seconds) has run out before now (milliseconds).
  @Override
  public void clean(final long now) {
    final String _sql = "DELETE FROM ResourceRecord WHERE time + ttl * 1000 < ?";
    DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
