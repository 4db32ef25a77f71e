/*
 * Defines the SQLite schema of four tables (AppLog, AppLogConnection, FilterList, ResourceRecord)
 * and the DAO objects that work on them, for Room to drive. Room gets its lifecycle callbacks from
 * createOpenDelegate: createAllTables builds a new database, onValidateSchema compares the live
 * tables with the expected ones, and onOpen starts change tracking. createInvalidationTracker
 * names the same four tables, so observers of them hear about writes. Each DAO getter builds its
 * implementation once, on first use, and every DAO is given this database as its RoomDatabase.
 */
package com.lanrorex.firewall.database;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.lanrorex.firewall.database.applog.AppLogDao;
import com.lanrorex.firewall.database.applog.AppLogDao_Impl;
import com.lanrorex.firewall.database.filterlist.FilterDao;
import com.lanrorex.firewall.database.filterlist.FilterDao_Impl;
import com.lanrorex.firewall.database.resourcerecord.ResourceRecordDao;
import com.lanrorex.firewall.database.resourcerecord.ResourceRecordDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

/**
 * Room's implementation of DatabaseChooser, written in the form room-compiler generates: it
 * creates and validates the four tables and hands out one instance of each DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DatabaseChooser_Impl extends DatabaseChooser {
  // Set once by appLogDao. It is volatile, so a thread that reads it outside the lock sees either
  // null or a fully built DAO.
  private volatile AppLogDao _appLogDao;

  // Filled lazily by filterDao, in the same way as _appLogDao.
  private volatile FilterDao _filterDao;

  // Filled lazily by resourceRecordDao, in the same way as _appLogDao.
  private volatile ResourceRecordDao _resourceRecordDao;

  // The first argument, 1, is the schema version a new database is stamped with. The CREATE
  // statements and the expected TableInfo maps in onValidateSchema describe the same schema. A
  // change to one without the other, or without a new version and hashes, makes validation reject
  // the database.
  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Version 1. The identity hash is stored in room_master_table when the tables are created and
    // compared on every later open.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "25d9d2d84a6d86ca24f903fccb0a5cac", "2f19d612e28b0b5800077e63aaf9f564") {
      // Every statement uses IF NOT EXISTS, so running it on a database that already has a table
      // leaves that table and its rows untouched.
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Columns and types follow what AppLogDao_Impl, FilterDao_Impl and ResourceRecordDao_Impl
        // bind and read: long, int and boolean fields are INTEGER NOT NULL, strings are nullable
        // TEXT, and a zero id gets a fresh rowid through nullif in the insert statements.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `AppLog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` INTEGER NOT NULL, `destination` TEXT, `is_domain` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `new_connection` INTEGER NOT NULL, `new_connection_all_time` INTEGER NOT NULL, `blocked_reason` TEXT, `network_type` INTEGER NOT NULL, `time` INTEGER NOT NULL, `connected_count` INTEGER NOT NULL)");
        // appLogId is a plain column with no declared foreign key, so SQLite enforces no link to
        // AppLog: deleting an AppLog row leaves its connection rows in place.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `AppLogConnection` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `appLogId` INTEGER NOT NULL, `ip` TEXT, `time` INTEGER NOT NULL, `port` INTEGER NOT NULL, `protocol` INTEGER NOT NULL, `version` INTEGER NOT NULL)");
        // The key is the caller-supplied TEXT id with no AUTOINCREMENT, so a second row with the
        // same id conflicts instead of getting a new key.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `FilterList` (`id` TEXT NOT NULL, `name` TEXT, `desc` TEXT, `last_update` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `notify` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // AUTOINCREMENT stops SQLite from reusing rowids. A row replaced through INSERT OR REPLACE
        // with id 0 therefore gets a higher id than the row it displaced.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `ResourceRecord` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `qname` TEXT, `resource` TEXT, `time` INTEGER NOT NULL, `ttl` INTEGER NOT NULL)");
        // One record per address and name; the index also serves getDNS, which looks up by address.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_ResourceRecord_resource_qname` ON `ResourceRecord` (`resource`, `qname`)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room later reads the identity row 42. OR REPLACE keeps exactly one row there even if
        // this runs again.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '25d9d2d84a6d86ca24f903fccb0a5cac')");
      }

      // Drops only the four data tables. SQLite drops the ResourceRecord index together with its
      // table, and room_master_table stays. Room calls this for a destructive migration, after
      // which createAllTables rebuilds the tables empty.
      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `AppLog`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `AppLogConnection`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `FilterList`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `ResourceRecord`");
      }

      // No seed data, so a new database starts with all four tables empty.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Attaches the tracker built by createInvalidationTracker to this connection, so writes
        // made through the DAOs reach observers of the four tables.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // The schema declares no FTS tables, so this call finds no sync triggers to drop.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Compares each table as SQLite reports it with the schema createAllTables writes. The
      // first table that differs makes the database invalid, with both schemas in the message.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Mirrors the AppLog CREATE statement. The third Column argument is NOT NULL and the
        // fourth is the primary-key position (1 for id, 0 for the others), and a mismatch in
        // either fails the check.
        final Map<String, TableInfo.Column> _columnsAppLog = new HashMap<String, TableInfo.Column>(11);
        _columnsAppLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLog.put("uid", new TableInfo.Column("uid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLog.put("destination", new TableInfo.Column("destination", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLog.put("is_domain", new TableInfo.Column("is_domain", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLog.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLog.put("new_connection", new TableInfo.Column("new_connection", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLog.put("new_connection_all_time", new TableInfo.Column("new_connection_all_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLog.put("blocked_reason", new TableInfo.Column("blocked_reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLog.put("network_type", new TableInfo.Column("network_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLog.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLog.put("connected_count", new TableInfo.Column("connected_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both sets are empty because AppLog declares no foreign key or index. An index added to
        // the live table alone would make the comparison fail.
        final Set<TableInfo.ForeignKey> _foreignKeysAppLog = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesAppLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppLog = new TableInfo("AppLog", _columnsAppLog, _foreignKeysAppLog, _indicesAppLog);
        // Reads the live table's columns, foreign keys and indices from SQLite. A missing table
        // reads as empty, so it also differs from the expected info.
        final TableInfo _existingAppLog = TableInfo.read(connection, "AppLog");
        if (!_infoAppLog.equals(_existingAppLog)) {
          // The message names the table and its entity class and prints both schemas, so the
          // differing column can be found from the log.
          return new RoomOpenDelegate.ValidationResult(false, "AppLog(com.lanrorex.firewall.database.applog.AppLog).\n"
                  + " Expected:\n" + _infoAppLog + "\n"
                  + " Found:\n" + _existingAppLog);
        }
        // Seven entries, which is the size given to the map. Only id is a key, and ip is the one
        // nullable column.
        final Map<String, TableInfo.Column> _columnsAppLogConnection = new HashMap<String, TableInfo.Column>(7);
        _columnsAppLogConnection.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLogConnection.put("appLogId", new TableInfo.Column("appLogId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLogConnection.put("ip", new TableInfo.Column("ip", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLogConnection.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLogConnection.put("port", new TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLogConnection.put("protocol", new TableInfo.Column("protocol", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppLogConnection.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysAppLogConnection = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesAppLogConnection = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppLogConnection = new TableInfo("AppLogConnection", _columnsAppLogConnection, _foreignKeysAppLogConnection, _indicesAppLogConnection);
        final TableInfo _existingAppLogConnection = TableInfo.read(connection, "AppLogConnection");
        // Checked only after AppLog passed, because the method returns at the first table that
        // differs.
        if (!_infoAppLogConnection.equals(_existingAppLogConnection)) {
          return new RoomOpenDelegate.ValidationResult(false, "AppLogConnection(com.lanrorex.firewall.database.applog.AppLogConnection).\n"
                  + " Expected:\n" + _infoAppLogConnection + "\n"
                  + " Found:\n" + _existingAppLogConnection);
        }
        // The key here is the TEXT id at position 1. Its type has to stay TEXT both here and in
        // the CREATE statement.
        final Map<String, TableInfo.Column> _columnsFilterList = new HashMap<String, TableInfo.Column>(6);
        _columnsFilterList.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterList.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterList.put("desc", new TableInfo.Column("desc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterList.put("last_update", new TableInfo.Column("last_update", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterList.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterList.put("notify", new TableInfo.Column("notify", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysFilterList = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesFilterList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFilterList = new TableInfo("FilterList", _columnsFilterList, _foreignKeysFilterList, _indicesFilterList);
        final TableInfo _existingFilterList = TableInfo.read(connection, "FilterList");
        if (!_infoFilterList.equals(_existingFilterList)) {
          return new RoomOpenDelegate.ValidationResult(false, "FilterList(com.lanrorex.firewall.database.filterlist.FilterList).\n"
                  + " Expected:\n" + _infoFilterList + "\n"
                  + " Found:\n" + _existingFilterList);
        }
        // Only qname and resource may be NULL, which matches the String fields that
        // ResourceRecordDao_Impl binds with bindNull.
        final Map<String, TableInfo.Column> _columnsResourceRecord = new HashMap<String, TableInfo.Column>(5);
        _columnsResourceRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResourceRecord.put("qname", new TableInfo.Column("qname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResourceRecord.put("resource", new TableInfo.Column("resource", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResourceRecord.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResourceRecord.put("ttl", new TableInfo.Column("ttl", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysResourceRecord = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesResourceRecord = new HashSet<TableInfo.Index>(1);
        // The expected index has to match on name, uniqueness, column order (resource first, then
        // qname) and both ASC orders. Swapping the columns in the CREATE INDEX would fail this
        // check.
        _indicesResourceRecord.add(new TableInfo.Index("index_ResourceRecord_resource_qname", true, Arrays.asList("resource", "qname"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoResourceRecord = new TableInfo("ResourceRecord", _columnsResourceRecord, _foreignKeysResourceRecord, _indicesResourceRecord);
        final TableInfo _existingResourceRecord = TableInfo.read(connection, "ResourceRecord");
        if (!_infoResourceRecord.equals(_existingResourceRecord)) {
          return new RoomOpenDelegate.ValidationResult(false, "ResourceRecord(com.lanrorex.firewall.database.resourcerecord.ResourceRecord).\n"
                  + " Expected:\n" + _infoResourceRecord + "\n"
                  + " Found:\n" + _existingResourceRecord);
        }
        // Reached only when all four tables matched, and null is passed because there is nothing
        // to report.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps stay empty. The four names passed
    // below are the only tables observers can watch.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AppLog", "AppLogConnection", "FilterList", "ResourceRecord");
  }

  @Override
  public void clearAllTables() {
    // false says no foreign keys are declared. Room deletes every row from the four tables and
    // keeps the tables, the index and room_master_table.
    super.performClear(false, "AppLog", "AppLogConnection", "FilterList", "ResourceRecord");
  }

  // None of the DAOs needs a converter instance (BlockedReasonConverter is static), so every list
  // is empty; the map still names each DAO, as Room expects.
  @Override
  @NonNull
  protected Map<KClass<?>, List<KClass<?>>> getRequiredTypeConverterClasses() {
    final Map<KClass<?>, List<KClass<?>>> _typeConvertersMap = new HashMap<KClass<?>, List<KClass<?>>>();
    // Maps each DAO interface to the converter classes its implementation reports.
    // ResourceRecordDao_Impl, for example, reports an empty list.
    _typeConvertersMap.put(JvmClassMappingKt.getKotlinClass(AppLogDao.class), __toKotlinClasses(AppLogDao_Impl.getRequiredConverters()));
    _typeConvertersMap.put(JvmClassMappingKt.getKotlinClass(FilterDao.class), __toKotlinClasses(FilterDao_Impl.getRequiredConverters()));
    _typeConvertersMap.put(JvmClassMappingKt.getKotlinClass(ResourceRecordDao.class), __toKotlinClasses(ResourceRecordDao_Impl.getRequiredConverters()));
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<KClass<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecClasses() {
    // The schema is at version 1 with no auto migrations, so this set and the list from
    // createAutoMigrations are both empty.
    final Set<KClass<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<KClass<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> createAutoMigrations(
      @NonNull final Map<KClass<? extends AutoMigrationSpec>, ? extends AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public AppLogDao appLogDao() {
    // Fast path: once the DAO exists it is returned without taking the lock.
    if (_appLogDao != null) {
      return _appLogDao;
    } else {
      // Locks on the database object itself, so all three DAO getters share one monitor.
      synchronized(this) {
        // Checked again under the lock, so two threads that both saw null above build only one
        // AppLogDao_Impl between them.
        if(_appLogDao == null) {
          _appLogDao = new AppLogDao_Impl(this);
        }
        return _appLogDao;
      }
    }
  }

  @Override
  public FilterDao filterDao() {
    if (_filterDao != null) {
      return _filterDao;
    } else {
      synchronized(this) {
        // The same double check as in appLogDao, so only one FilterDao_Impl is ever built.
        if(_filterDao == null) {
          _filterDao = new FilterDao_Impl(this);
        }
        return _filterDao;
      }
    }
  }

  @Override
  public ResourceRecordDao resourceRecordDao() {
    if (_resourceRecordDao != null) {
      return _resourceRecordDao;
    } else {
      synchronized(this) {
        // The same double check, so only one ResourceRecordDao_Impl is built. Its insert, getDNS
        // and clean all run through this database.
        if(_resourceRecordDao == null) {
          _resourceRecordDao = new ResourceRecordDao_Impl(this);
        }
        return _resourceRecordDao;
      }
    }
  }

  // The given DAOs list their converters as Java classes; Room keeps them as Kotlin classes.
  @NonNull
  private static List<KClass<?>> __toKotlinClasses(@NonNull final List<Class<?>> classes) {
    // Pre-sized to the input and kept in the same order. An empty input, such as
    // ResourceRecordDao_Impl's list, gives an empty result.
    final List<KClass<?>> _result = new ArrayList<KClass<?>>(classes.size());
    for (Class<?> _class : classes) {
      _result.add(JvmClassMappingKt.getKotlinClass(_class));
    }
    return _result;
  }
}
