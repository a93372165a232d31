/*
 * Base for per-table accessors: it keeps the SQLiteDatabase each subclass runs its statements on
 * and declares the insert, delete, update and read operations each subclass implements.
 */
package com.cylanix.tookbook.library.database.base;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public abstract class DataSource<T> {

    protected SQLiteDatabase mDatabase;

    public DataSource(SQLiteDatabase database){
        mDatabase = database;
    }

    public abstract boolean insert(T entity);

    public abstract boolean delete(T entity);

    public abstract boolean update(T entity);

    public abstract List<T> read();

    public abstract List<T> read(String selection,String[] selectionArgs,
                                         String groupBy, String having,String orderBy );
}
