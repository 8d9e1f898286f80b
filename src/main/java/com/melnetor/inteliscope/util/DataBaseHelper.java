package com.melnetor.inteliscope.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the app's SQLite database and builds it on first use from the schema and seed script in
 * assets (database/inteliscope.sql): the ammo, crosshairs, reticlepacks and files tables with
 * their starting rows.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "inteliscope.db";
    private static final int DB_VERSION = 1;
    private static final String DB_SCRIPT = "database/inteliscope.sql";

    private final Context mContext;
    private SQLiteDatabase mDataBase;
    private List<String> mScript;

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    /**
     * Builds the database when its file does not exist yet; an existing one is left as it is. The
     * script is read here, so a missing or unreadable script surfaces as an IOException. Adapters
     * are made on several threads, so only one of them may build it.
     */
    public void createDataBase() throws IOException {
        synchronized (DataBaseHelper.class) {
            if (mContext.getDatabasePath(DB_NAME).exists()) {
                return;
            }
            mScript = readScript();
            // onCreate runs the script inside the open helper's transaction.
            getWritableDatabase();
            close();
        }
    }

    public void openDataBase() throws SQLException {
        mDataBase = SQLiteDatabase.openDatabase(mContext.getDatabasePath(DB_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() {
        if (mDataBase != null) {
            mDataBase.close();
            mDataBase = null;
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            if (mScript == null) {
                mScript = readScript();
            }
        } catch (IOException e) {
            throw new SQLException("Cannot read " + DB_SCRIPT, e);
        }
        for (String statement : mScript) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Splits the script into statements at ';'. Lines starting with "--" are comments. The seed
     * text must therefore hold no ';' of its own.
     */
    private List<String> readScript() throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(DB_SCRIPT), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("--")) {
                    text.append(line).append('\n');
                }
            }
        } finally {
            reader.close();
        }
        List<String> statements = new ArrayList<String>();
        for (String statement : text.toString().split(";")) {
            if (statement.trim().length() > 0) {
                statements.add(statement.trim());
            }
        }
        return statements;
    }
}
