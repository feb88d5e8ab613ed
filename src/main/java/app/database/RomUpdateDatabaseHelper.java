/*
 * Opens the app's single SQLite database and builds its schema from a SQL script loaded as a
 * classpath resource. getInstance lazily creates one shared helper, and getDatabase lazily opens
 * one shared writable database from it; both run under the class lock. On create, upgrade or
 * downgrade, readSqlStatements splits the script into statements and executeScript runs them all
 * in one transaction.
 */
package app.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.valberen.romupdate.utils.PatchUtils;
import com.valberen.romupdate.utils.RusLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class RomUpdateDatabaseHelper extends SQLiteOpenHelper {
    private final String assetPath;
    /**
     * Shared writable handle for all callers; it stays null until an open in getDatabase succeeds.
     */
    private static volatile SQLiteDatabase database;
    private static RomUpdateDatabaseHelper instance;
    private final int version;

    /**
     * Failing to read the script, or finding no statements in it, raises SQLiteException before
     * any transaction starts.
     */
    public static void executeScript(SQLiteDatabase database, String assetPath) {
        List<String> sqlStatements;
        try {
            sqlStatements = RomUpdateDatabaseHelper.readSqlStatements(assetPath);
        } catch (IOException exception) {
            throw new SQLiteException();
        }

        if (sqlStatements.isEmpty()) {
            throw new SQLiteException();
        }

        // Running every statement in one transaction means a failure part way through leaves none
        // of them applied.
        database.beginTransaction();
        try {
            for (String statement : sqlStatements) {
                database.execSQL(statement);
            }

            database.setTransactionSuccessful();
        } catch (SQLException exception) {
            // The exception is only printed; setTransactionSuccessful was not reached, so
            // endTransaction rolls back the whole script.
            exception.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    public static List<String> readSqlStatements(String assetPath) throws IOException {
        List<String> sqlStatements;
        // A missing resource makes requireNonNull throw NullPointerException rather than
        // IOException.
        InputStream inputStream = RomUpdateDatabaseHelper.class.getResourceAsStream(assetPath);
        Objects.requireNonNull(inputStream);

        try {
            sqlStatements = new ArrayList<>();
            String fileContent = PatchUtils.readAllText(inputStream);
            // For example, the text "CREATE TABLE a(x); DROP TABLE b;" splits into two statements
            // and an empty tail. Each piece is trimmed, empty pieces are skipped, and every kept
            // piece gets its semicolon back.
            String[] statements = fileContent.split(";");

            for (String statement : statements) {
                if (statement != null) {
                    statement = statement.trim();
                }

                if (TextUtils.isEmpty(statement)) {
                    continue;
                }

                sqlStatements.add(statement + ";");
            }
        } finally {
            inputStream.close();
        }

        return sqlStatements;
    }

    public RomUpdateDatabaseHelper(Context context) {
        // Fixes the file name and schema version 8. SQLiteOpenHelper compares this version with
        // the stored one to choose onCreate, onUpgrade or onDowngrade.
        super(context, "rom_update.db", null, 8);
        int currentVersion = 8;
        RusLogger.logDebugWithTag("RomUpdateSQliteOpenHelper", "init");
        this.assetPath = "/assets/tables.txt";
        this.version = currentVersion;
    }

    public static synchronized SQLiteDatabase getDatabase(Context context) {
        try {
            if (database == null) {
                RusLogger.logDebugWithTag("RomUpdateSQliteOpenHelper", "create db");
                SQLiteDatabase.OpenParams.Builder builder = new SQLiteDatabase.OpenParams.Builder();
                // NO_LOCALIZED_COLLATORS opens the database without the android_metadata table and
                // the LOCALIZED collator.
                builder.setOpenFlags(SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                getInstance(context).setOpenParams(builder.build());
                database = getInstance(context).getWritableDatabase();
            }
        } catch (Exception e) {
            // A failure is only logged, so callers get null if the database has never opened
            // successfully.
            RusLogger.logDebugWithTag("RomUpdateSQliteOpenHelper", e.getMessage());
        }
        return database;
    }

    public static synchronized RomUpdateDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RomUpdateDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * oldVersion and newVersion only feed the log line; the same script runs for every pair of
     * versions.
     */
    private void recreateDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
        RomUpdateDatabaseHelper.executeScript(database, this.assetPath);
        RusLogger.logDebugWithTag("RomUpdateSQliteOpenHelper", "drop and create, new version:" + newVersion + "  old version:" + oldVersion);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        RusLogger.logDebugWithTag("RomUpdateSQliteOpenHelper", "oncreate");
        this.recreateDatabase(database, this.version, this.version);
    }

    @Override
    public final void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        RusLogger.logDebugWithTag("RomUpdateSQliteOpenHelper", "onDowngrade");
        this.recreateDatabase(database, oldVersion, newVersion);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        RusLogger.logDebugWithTag("RomUpdateSQliteOpenHelper", "onUpgrade");
        // The constructor fixes the version at 8, so newVersion is always 8 here and every upgrade
        // reruns the full script.
        if (newVersion >= 8) {
            RomUpdateDatabaseHelper.executeScript(database, this.assetPath);
            RusLogger.logDebugWithTag("RomUpdateSQliteOpenHelper", "drop and create, new version:" + newVersion + "  old version:" + oldVersion);
        }
    }
}
