/*
 * Keeps news rows in a local SQLite table named News and returns them as JSON text. A caller must
 * call open before insertNews or getAllNews, because both use the database field that open sets,
 * and must call close afterwards. Every column except the auto-numbered serial is stored as text.
 */
package app.garrero;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsDatabase {

    private final Context context;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;


    public NewsDatabase(Context ctx)
    {
        this.context = ctx;
    }

    /**
     * The serial column COLUMN_sl is left out so SQLite assigns it. The result is the new row id
     * from SQLiteDatabase.insert, or -1 if the insert fails.
     */
    public long insertNews(String id,String section,String name,String summary,String price,String code,String startdate,String enddate,String validity,String discount,String format,String time,String msg)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("COLUMN_id", id);
        initialValues.put("COLUMN_section", section);
        initialValues.put("COLUMN_name", name);
        initialValues.put("COLUMN_summary", summary);
        initialValues.put("COLUMN_price", price);
        initialValues.put("COLUMN_code", code);
        initialValues.put("COLUMN_startdate", startdate);
        initialValues.put("COLUMN_enddate", enddate);
        initialValues.put("COLUMN_validity", validity);
        initialValues.put("COLUMN_discount", discount);
        initialValues.put("COLUMN_format", format);
        initialValues.put("COLUMN_time", time);
        initialValues.put("COLUMN_msg", msg);
        return database.insert("News", null, initialValues);
    }

    public NewsDatabase open() {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    public String getAllNews() {
        // A null projection returns every column in table order, so the keys array below must list
        // sl first and then the other columns in their CREATE TABLE order. Sorting by COLUMN_sl
        // descending puts the most recently inserted row first.
        Cursor cursor=database.query("News", null, null,null, null, null, "COLUMN_sl DESC", null);
        JSONArray rows=new JSONArray();
        String[] keys={"sl","id","section","name","summary","price","code","startdate","enddate","validity","discount","format","time","msg"};
        cursor.moveToFirst();

        while(!cursor.isAfterLast()) {
            Map<String,String> row=new LinkedHashMap<>();
            for(int i=0;i<keys.length;i++)
                row.put(keys[i],String.valueOf(cursor.getString(i)));
            rows.put(new JSONObject(row));
            cursor.moveToNext();

        }
        cursor.close();
        // The JSON array text is returned with one leading space.
        return " "+rows;
    }

    private class DatabaseHelper extends SQLiteOpenHelper
    {
        public DatabaseHelper(Context context)
        {
            super(context, "Local_Database", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            String query = "CREATE TABLE News (COLUMN_sl INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, COLUMN_id TEXT, COLUMN_section TEXT, COLUMN_name TEXT, COLUMN_summary TEXT, COLUMN_price TEXT, COLUMN_code TEXT, COLUMN_startdate TEXT, COLUMN_enddate TEXT, COLUMN_validity TEXT, COLUMN_discount TEXT, COLUMN_format TEXT, COLUMN_time TEXT, COLUMN_msg TEXT );";

            db.execSQL(query);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // An upgrade discards all stored rows by dropping the table and recreating it empty.
            db.execSQL("DROP TABLE IF EXISTS News");
            onCreate(db);
        }
    }


}
