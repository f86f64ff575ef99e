/*
 * Keeps a single-column SQLite table of words in the database "miko" at schema version 8.
 * insertWords fills the table, wordExist tests one word for an exact match and isTableEmpty counts
 * the rows. Raising the version runs onUpgrade, which drops and recreates the table, so every
 * stored word is lost on upgrade.
 */
package rendato.acattsandroidsdkdemo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper {
    public static String TAG = DatabaseHandler.class.getSimpleName();
    private static final String DATABASE_NAME = "miko";
    private static final int DATABASE_NO = 8;

    private static final String TABLE_WORDS = "profanity_filter";
    private static final String WORDS_COLUMN = "words_column";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_NO);
        Log.e(TAG, "creating database :" +  DATABASE_NAME);
    }



    //create table
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_WORDS_TABLE = "CREATE TABLE " + TABLE_WORDS + " (" +
                WORDS_COLUMN + " TEXT)";
        db.execSQL(CREATE_WORDS_TABLE);
        Log.e(TAG, "creating table :" +  TABLE_WORDS);
    }

    //upgrade
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Called for any older version, and the table comes back empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORDS);
        Log.e(TAG, "dropping table :" +  TABLE_WORDS);
        onCreate(db);
    }

    /**
     * wordData must not be null, because equalsIgnoreCase is called on it; a word equal to the
     * column name in any case returns true without a query.
     */
    public boolean wordExist(String wordData) {
        if (wordData.equalsIgnoreCase(WORDS_COLUMN)) {
            // the column name itself is treated as an existing word
            return true;

        } else {

            SQLiteDatabase db = this.getWritableDatabase();
            // The word is bound to the ? placeholder, so its text is matched as a value; SQLite's
            // = on TEXT is case-sensitive by default.
            String Query = "Select * from " + TABLE_WORDS + " where " + WORDS_COLUMN + " = ? ;";
            Cursor cursor = db.rawQuery(Query, new String[]{wordData});
            // One or more matching rows give true, so stored duplicates make no difference here.
            if (cursor.getCount() <= 0) {
                cursor.close();
                return false;
            }
            cursor.close();
            return true;

        }
    }

    /**
     * Each word is a separate insert with no transaction, so a word already present is stored
     * again; a failed insert returns -1, is logged, and the loop goes on with the next word.
     */
    public void insertWords(ArrayList<String> words) {

        SQLiteDatabase db = this.getWritableDatabase();

        for (String word : words) {
            ContentValues values = new ContentValues();
            values.put(WORDS_COLUMN, word);
            long row_affected = db.insert(TABLE_WORDS, null, values);
            if (row_affected == -1)
                Log.e(TAG, "some error has occured while insert");
        }
        db.close();
    }


    public boolean isTableEmpty() {
        SQLiteDatabase db = this.getWritableDatabase();
        String countQuery = "SELECT count(*) FROM profanity_filter";
        Cursor cursor = db.rawQuery(countQuery, null);
        // count(*) always yields exactly one row, so moveToFirst lands on it even when the table
        // is empty.
        cursor.moveToFirst();
        int countNo = cursor.getInt(0);
        cursor.close();
        Log.e(TAG, "count of words:" + countNo);
        return countNo <= 0;
    }

}
