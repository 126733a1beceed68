/*
 * Stores operator and service-type lists in four SQLite tables through SQLiteOpenHelper, with
 * query, clear and bulk-insert helpers. Two tables share one ten-column schema and two share a
 * two-column schema, so the insert methods take the target table as an argument. Each query method
 * returns an open cursor, or null on failure, which the caller must close, while clear and the
 * inserts close the database when done. The database field holds whichever handle the last call
 * that sets it fetched.
 */
package com.nornenix;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.nornenix.model.ServiceItem;

import java.util.ArrayList;

public final class ReportDatabase extends SQLiteOpenHelper {

    private SQLiteDatabase database;
    /**
     * Table names are plain fields read by the SQL initialisers below, so they must stay declared
     * above them; an initialiser may not read a later-declared field by simple name.
     */
    private String operatorTableName = "NPOperatorList";
    private String serviceTypeTableName = "NPserType";
    private String otherServiceTypeTableName = "NPOtherserType";
    private String otherServiceListTableName = "NPOtherserList";

    private final String serviceIdColumn = "NPServiceID";
    private final String serviceNameColumn = "NPServiceName";
    private final String serviceTypeIdColumn = "NPServiceTypeID";
    /**
     * Holds the same name as serviceNameColumn, NPServiceName, so both schemas and both insert
     * methods use one column name.
     */
    private final String serviceNameRefColumn = "NPServiceName";
    private final String smsCodeColumn = "NPSMSCode";
    private final String plansLinkColumn = "NPPLANS_LINK";
    private final String serviceTypeColumn = "NPServiceType";
    private final String operatorIdColumn = "NPOperatorID";
    private final String serviceModeColumn = "NPServiceMode";
    private final String ubServicesColumn = "NPUBServices";
    private final String opeCuCareColumn = "NPOpeCuCare";
    private final String opeRemarksColumn = "NPOpeRemarks";

    /**
     * The table has ten columns, but insertOperators fills only eight, so NPPLANS_LINK and
     * NPOpeCuCare stay NULL for the rows it adds.
     */
    private final String createOperatorTableSql =
    "CREATE TABLE IF NOT EXISTS "+operatorTableName+" (" +
            serviceIdColumn+" TEXT,"+
            serviceNameColumn+" TEXT,"+
            smsCodeColumn+" TEXT,"+
            serviceTypeColumn+" TEXT,"+
            operatorIdColumn+" TEXT,"+
            serviceModeColumn+" TEXT,"+
            plansLinkColumn+" TEXT,"+
            ubServicesColumn+" Integer,"+
            opeCuCareColumn+" TEXT,"+
            opeRemarksColumn+" TEXT"+
    ");";
    private final String createServiceTypeTableSql =
        "CREATE TABLE IF NOT EXISTS "+serviceTypeTableName+" (" +
        serviceTypeIdColumn+" TEXT,"+
        serviceNameRefColumn+" TEXT"+
        ");";

    private final String createOtherServiceTypeTableSql =
        "CREATE TABLE IF NOT EXISTS "+otherServiceTypeTableName+" (" +
            serviceTypeIdColumn+" TEXT,"+
            serviceNameRefColumn+" TEXT"+
        ");";
    /**
     * Same column list as the operator table, so insertOperators can target either table.
     */
    private final String createOtherServiceListTableSql =
        "CREATE TABLE IF NOT EXISTS "+otherServiceListTableName+" (" +
        serviceIdColumn+" TEXT,"+
        serviceNameColumn+" TEXT,"+
        smsCodeColumn+" TEXT,"+
        serviceTypeColumn+" TEXT,"+
        operatorIdColumn+" TEXT,"+
        serviceModeColumn+" TEXT,"+
        plansLinkColumn+" TEXT,"+
        ubServicesColumn+" Integer,"+
        opeCuCareColumn+" TEXT,"+
        opeRemarksColumn+" TEXT"+
        ");";
    public ReportDatabase(Context context, String name, SQLiteDatabase.CursorFactory
            factory, int version) {
        super(context, name, factory, version);

    }

    /**
     * Looks the name up in sqlite_master with the name bound as a parameter, and returns true when
     * at least one row matches. DISTINCT folds the rows an index shares with its table into one. A
     * handle that is not read-only is closed and fetched again before the query.
     */
    private final boolean isTableExists(String tableName) {
        database = getReadableDatabase();
        if (!database.isOpen()) {
            database = getReadableDatabase();
        }
        if (!database.isReadOnly()) {
            database.close();
            database = getReadableDatabase();
        }
        Cursor cursor = database.rawQuery(
            "select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName}
        );
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(createOperatorTableSql);
        db.execSQL(createServiceTypeTableSql);
        db.execSQL(createOtherServiceTypeTableSql);
        db.execSQL(createOtherServiceListTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops all four tables together with their rows and recreates them empty
        // through onCreate; no data is carried over.
        if(oldVersion != newVersion){
            db.execSQL("DROP TABLE IF EXISTS "+operatorTableName);
            db.execSQL("DROP TABLE IF EXISTS "+serviceTypeTableName);
            db.execSQL("DROP TABLE IF EXISTS "+otherServiceTypeTableName);
            db.execSQL("DROP TABLE IF EXISTS "+otherServiceListTableName);
            onCreate(db);
        }
    }
    public final String getServiceIdColumn() {
        return serviceIdColumn;
    }
    public final String getServiceNameColumn() {
        return serviceNameColumn;
    }

    public final String getSmsCodeColumn() {
        return smsCodeColumn;
    }

    public final String getServiceTypeIdColumn() {
        return serviceTypeIdColumn;
    }

    public final String getServiceNameRefColumn() {
        return serviceNameRefColumn;
    }
    public final String getServiceModeColumn() {
        return serviceModeColumn;
    }
    public final String getServiceTypeColumn() {
        return serviceTypeColumn;
    }
    public final String getUbServicesColumn() {
        return ubServicesColumn;
    }


    /**
     * Runs any SQL text with no bound arguments. A failure is printed and null is returned, so
     * callers must check for null and close any non-null cursor.
     */
    public final Cursor executeRawQuery(String sql) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public final Cursor selectAllFrom(String tablename) {
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            this.database = readableDatabase;
            // A table name cannot be a bound parameter, so it is concatenated into the SQL. Only
            // SQLiteException is caught, and in that case null is returned.
            cursor = readableDatabase.rawQuery("select * from " + tablename + " ", null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }
    public final Cursor selectWhereEquals(String tablename, String column_name, String selected) {
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            this.database = readableDatabase;
            // Only the value is bound, while the table and column are concatenated. For example,
            // NPserType, NPServiceTypeID and 5 run select * from NPserType where NPServiceTypeID =
            // ? with 5 bound.
            cursor = readableDatabase.rawQuery("select * from " + tablename + " where " + column_name + " = ?", new String[]{selected});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }
    public final String getOperatorTableName() {
        return operatorTableName;
    }
    public final void clearTable(String table_name) {
        // The existence check keeps a missing table from making DELETE throw. DELETE removes every
        // row but keeps the table, and the database is closed afterwards.
        if (isTableExists(table_name)) {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            this.database = writableDatabase;
            writableDatabase.execSQL("DELETE FROM  " + table_name);
            SQLiteDatabase db = database;
            db.close();
        }
    }

    public final String getOtherServiceListTableName() {
        return otherServiceListTableName;
    }

    public final String getOtherServiceTypeTableName() {
        return otherServiceTypeTableName;
    }

    public final String getServiceTypeTableName() {
        return serviceTypeTableName;
    }

    public final void insertOperators(String table, ArrayList<ServiceItem> oprlist) {
        database = getWritableDatabase();
        String statement = "INSERT INTO "+ table+" ( " + serviceIdColumn + "," + serviceNameColumn + "," + smsCodeColumn + "," +
            serviceTypeColumn + "," +operatorIdColumn+","+serviceModeColumn+","+ubServicesColumn+","+opeRemarksColumn+") VALUES ( ?, ?, ?, ?, ?, ?,?,?)";
        try {
            // All rows go into one transaction that commits only if setTransactionSuccessful is
            // reached. An exception on any row, such as bindString given a null field, rolls back
            // the whole batch.
            database.beginTransactionNonExclusive();
            SQLiteStatement compileStatement = database.compileStatement(statement);
            int size = oprlist.size();
            int i = 0;
            while (i < size) {
                compileStatement.bindString(1, oprlist.get(i).getServiceId());
                compileStatement.bindString(2, oprlist.get(i).getServiceName());
                compileStatement.bindString(3, oprlist.get(i).getSmsCode());
                compileStatement.bindString(4, oprlist.get(i).getServiceType());
                compileStatement.bindString(5, oprlist.get(i).getOperatorId());
                compileStatement.bindString(6, oprlist.get(i).getServiceMode());
                // The integer is bound as text, so 1 becomes "1", and the column's integer
                // affinity stores numeric text like that as an integer.
                compileStatement.bindString(7, ""+oprlist.get(i).getUbServices());
                compileStatement.bindString(8, oprlist.get(i).getOpeRemarks());

                compileStatement.execute();
                compileStatement.clearBindings();
                ++i;
            }
            compileStatement.close();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the loop failed: it commits or rolls back, then closes the
            // handle held in the database field.
            database.endTransaction();
            database.close();
        }
    }


    public final void insertServiceTypes(String table, ArrayList<ServiceItem> oprlist) {
        database = getWritableDatabase();
        // Binds each item's type id and type name into the two type-table columns. Commit,
        // rollback and close work as in insertOperators, and an empty list commits no rows.
        String statement = "INSERT INTO "+ table+" ( " + serviceTypeIdColumn + "," + serviceNameRefColumn +") VALUES ( ?, ?)";
        try {
            database.beginTransactionNonExclusive();
            SQLiteStatement compileStatement = database.compileStatement(statement);
            int size = oprlist.size();
            int i = 0;
            while (i < size) {
                compileStatement.bindString(1, oprlist.get(i).getServiceTypeId());
                compileStatement.bindString(2, oprlist.get(i).getServiceTypeName());

                compileStatement.execute();
                compileStatement.clearBindings();
                ++i;
            }
            compileStatement.close();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            database.close();
        }
    }
}
