/*
 * Exposes one SQLite database named "brirorel" through the ContentProvider interface, using the
 * first path segment of a content URI as the table name. Every operation goes through one lazily
 * created DatabaseHelper whose onCreate and onUpgrade do nothing. Tables therefore exist only
 * after a caller creates them, for example by sending SQL through call. call adds raw SQL
 * execution, a batch run in one transaction, and insert-or-update helpers fed by a Bundle of
 * column values. The write methods and query are synchronized on the provider instance, and
 * failures are logged and turned into null or -1 results instead of being thrown.
 */
package com.brirorel.sdk.utils.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.brirorel.sdk.code.SpinEnvironment;
import com.brirorel.sdk.code.BundleUtil;
import com.brirorel.sdk.code.SdkLogger;
import com.brirorel.sdk.code.StringBuilderUtil;

import org.json.JSONArray;

public class BriroRelProvider extends ContentProvider {

  /**
   * Built in onCreate. It matches any single path segment under this app's authority with code
   * 1050001, and every URI-based method requires that code before it touches the database.
   */
  private UriMatcher uriMatcher;

  private static class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Process-wide helper shared by every provider call, so all of them open the same database.
     */
    private static DatabaseHelper instance;
    
    /**
     * Creates the helper on first use with the context passed at that time; later calls return the
     * same instance whatever context they pass.
     */
    static DatabaseHelper getInstance(Context context) {
      synchronized (DatabaseHelper.class) {
        if (instance == null) {
          synchronized (DatabaseHelper.class) {
            instance = new DatabaseHelper(context);
          }
        }
        return instance;
      }
    }

    DatabaseHelper(final Context context) {
      // Version 1 with empty callbacks, so the database starts with no tables and the version
      // number never runs a migration.
      super(context, "brirorel", null, 1);
      // Write-ahead logging lets reads from query run alongside writes from the other methods.
      setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
      // do nothing
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
      // do nothing
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
      // do nothing
    }
  }

  /**
   * Dispatches on method. "execSQL" runs arg as one statement and "execSQLS" runs arg as a JSON
   * array of statements. The two insert-or-update names treat arg as the table name and extras as
   * the row data. Success results carry "code" 0, while an unknown method, a missing context or
   * any exception yields null.
   */
  @Override
  public synchronized Bundle call(String method, String arg, Bundle extras) {
    Context context = getContext();
    if (context == null) {
      return null;
    }
    try {
      SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
      switch (method) {
        case "execSQL":
          // An SQL error here goes to the outer catch, so the caller gets null instead of a code.
          db.execSQL(arg);
          Bundle b = new Bundle(1);
          b.putInt("code", 0);
          return b;
        case "execSQLS":
          try {
            JSONArray sqls = new JSONArray(arg);
            db.beginTransaction(); // all statements apply, or none
            try {
              // A failing statement throws before setTransactionSuccessful, so endTransaction
              // rolls back every statement already run in the batch.
              for (int i = 0, size = sqls.length(); i < size; i++) {
                db.execSQL(sqls.optString(i));
              }
              db.setTransactionSuccessful();
            } finally {
              db.endTransaction();
            }
            Bundle b1 = new Bundle(1);
            b1.putInt("code", 0);
            return b1;
          } catch (Exception e) {
            // A parse or batch failure is only printed; the break then falls through to the final
            // return null.
            e.printStackTrace();
          }
          break;
        case "insertOrUpdate":
          return insertOrUpdate(db, arg, extras);
        case "insertOrUpdateMultiple":
          return insertOrUpdateMultiple(db, arg, extras);
      }
    } catch (Exception e) {
      SdkLogger.logWarning("BriroRelProvider, call error: " + e.getMessage());
    }
    
    return null;
  }

  /**
   * Inserts values into the table named by the URI's first segment and returns that URI with the
   * new row id appended, after notifying observers of it. A non-matching URI, a missing context or
   * a non-positive id gives null.
   */
  @Override
  public synchronized Uri insert(Uri uri, ContentValues values) {
    final String classSimpleName = BriroRelProvider.class.getSimpleName();
    final String methodName =
        "Method DatabaseContentProvider.insert is called";
    final String message = classSimpleName + ", " + methodName;
    // The debug line is written only when SpinEnvironment allows it.
    if (SpinEnvironment.Singleton.isAllowed()) {
      Log.d("BriroRel", message);
    }

    Context context = getContext();
    if (context == null) {
      return null;
    }
    
    try {
      if (uriMatcher.match(uri) != 1050001) {
        return null;
      }

      final String tableName = uri.getPathSegments().get(0);
      if (tableName == null) {
        return null;
      }

      final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
      final long id = db.insert(tableName, null, values);

      SdkLogger.logInfo(
          BriroRelProvider.class.getSimpleName()
              + ", insert table to "
              + tableName
              + ", "
              + values);

      // SQLiteDatabase.insert returns -1 when no row is written, so only positive ids produce a
      // notification and a result URI.
      if (id > 0) {
        final Uri returnUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(returnUri, null);
        return returnUri;
      } else {
        return null;
      }

    } catch (Exception e) {
      SdkLogger.logWarning("BriroRelProvider, insert error: " + e.getMessage());
    }
    return null;
  }

  public static Uri buildUri(final Context context, String subPath) {
    return Uri.parse(
            StringBuilderUtil.builderOf("content://")
                .append(context.getPackageName())
                .append(".ow.database.AUTHORITY")
                .toString())
        .buildUpon()
        .appendPath(subPath)
        .build();
  }

  // Inserts the row, or updates the rows matching "sqlCondition" when the insert is ignored.
  private Bundle insertOrUpdate(SQLiteDatabase db, String tableName, Bundle data) {
    // When data is null both values stay 0, so the result reports no change instead of an error.
    long id = 0;
    int affected = 0;
    if (data != null) {
      String sqlCondition = null;
      if (data.containsKey("sqlCondition")) {
        sqlCondition = data.getString("sqlCondition");
        // The key is removed so it is not written as a column value; this changes the caller's
        // Bundle.
        data.remove("sqlCondition");
      }
      ContentValues cv = BundleUtil.toContentValues(data);
      id = db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
      if (id == -1) {
        // With CONFLICT_IGNORE a constraint clash returns -1. The same values then update the rows
        // matched by sqlCondition, and a null condition updates every row in the table.
        affected = db.update(tableName, cv, sqlCondition, null);
      }
    }
    Bundle b = new Bundle(2);
    b.putLong("id", id);
    b.putInt("affected", affected);
    return b;
  }

  /**
   * Rows sit under the keys "0", "1" and so on, and the loop runs data.size() times, so keys must
   * run from 0 without gaps: with keys "0" and "2" the size is 2 and "2" is never read. All rows
   * commit in one transaction. An exception rolls the transaction back and reaches call, which
   * returns null.
   */
  private Bundle insertOrUpdateMultiple(SQLiteDatabase db, String tableName, Bundle data) {
    try {
      db.beginTransaction();
      final int size = data.size();
      for (int i = 0; i < size; i++) {
        Bundle item = data.getBundle(String.valueOf(i));
        if (item != null) {
          String sqlCondition = null;
          if (item.containsKey("sqlCondition")) {
            sqlCondition = item.getString("sqlCondition");
            item.remove("sqlCondition");
          }
          ContentValues cv = BundleUtil.toContentValues(item);
          long rs = db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
          if (rs == -1) {
            // The update count is not kept; the result only reports code 0.
            db.update(tableName, cv, sqlCondition, null);
          }
        }
      }
      db.setTransactionSuccessful();
      Bundle b = new Bundle(1);
      b.putInt("code", 0);
      return b;
    } finally {
      try {
        // Errors from ending the transaction are swallowed so they do not replace an exception
        // thrown by the loop.
        db.endTransaction();
      } catch (Exception e) {
        // ignore
      }
    }
  }

  @Override
  public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
    Context context = getContext();
    if (context == null) {
      return -1;
    }

    try {
      if (uriMatcher.match(uri) != 1050001) {
        return -1;
      }

      final String tableName = uri.getPathSegments().get(0);
      if (tableName == null) {
        return -1;
      }
      String selectionValue = selection;
      if (selectionValue == null) {
        // A null selection becomes "1", which deletes every row and still returns the deleted
        // count.
        selectionValue = "1";
      }

      final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
      db.beginTransaction();
      try {
        final int deleted = db.delete(tableName, selectionValue, selectionArgs);

        SdkLogger.logInfo("BriroRelProvider, Deleted " + deleted + " records from " + tableName);
        db.setTransactionSuccessful();
        return deleted;
      } finally {
        db.endTransaction();
      }
    } catch (Exception e) {
      SdkLogger.logWarning("BriroRelProvider, delete error: " + e.getMessage());
    }
    return -1;
  }

  /**
   * Returns the same item MIME type for every URI,
   * vnd.android.cursor.item/vnd.<package>.ow.database.AUTHORITY.item, without consulting the
   * matcher.
   */
  @Override
  public String getType(Uri uri) {
    try {
      Context context = getContext();
      if (context != null) {
        String authorities = context.getPackageName() + ".ow.database.AUTHORITY";
        return "vnd.android.cursor.item/vnd." + authorities + ".item";
      }
    } catch (Exception e) {
      SdkLogger.logWarning("BriroRelProvider, getType error: " + e.getMessage());
    }
    return null;
  }

  @Override
  public boolean onCreate() {
    if (getContext() == null) {
      SdkLogger.logWarning(
          BriroRelProvider.class.getSimpleName()
              + ", Could not add uri match"
              + " because context is null");
      return false;
    }

    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    String authorities = getContext().getPackageName() + ".ow.database.AUTHORITY";
    // "*" matches exactly one segment, so a URI with a second segment, such as an appended row id,
    // does not match.
    uriMatcher.addURI(authorities, "*", 1050001);
    
    return true;
  }

  @Override
  public synchronized Cursor query(
      Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

    try {
      Context context = getContext();
      if (context == null || uriMatcher.match(uri) != 1050001) {
        return null;
      }

      final String tableName = uri.getPathSegments().get(0);
      if (tableName == null) {
        return null;
      }

      // The returned cursor is owned by the caller, which must close it.
      final SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

      return db.query(
          tableName, projection, selection, selectionArgs, null, null, sortOrder);
    } catch (Exception e) {
      SdkLogger.logWarning("BriroRelProvider, query error: " + e.getMessage());
    }
    return null;
  }

  /**
   * Runs a single update inside a transaction and returns the row count, or -1 on any failure. A
   * null selection updates every row.
   */
  @Override
  public synchronized int update(
      Uri uri,
      ContentValues values,
      String selection,
      String[] selectionArgs) {

    Context context = getContext();
    if (context == null) {
      return -1;
    }

    try {
      if (uriMatcher.match(uri) != 1050001) {
        return -1;
      }

      final String tableName = uri.getPathSegments().get(0);
      if (tableName == null) {
        return -1;
      }
      final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
      db.beginTransaction();
      try {
        final int updatedRows =
            db.update(tableName, values, selection, selectionArgs);
        db.setTransactionSuccessful();
        return updatedRows;
      } finally {
        db.endTransaction();
      }
    } catch (Exception e) {
      SdkLogger.logWarning("BriroRelProvider, update error: " + e.getMessage());
    }
    return -1;
  }

}
