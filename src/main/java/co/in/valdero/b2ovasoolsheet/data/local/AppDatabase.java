/*
 * Room database holding the party, finance account and collection record tables, opened once per
 * process through getInstance and exposing one DAO per table. The Converters class maps field
 * types Room cannot store directly, and a shared four-thread pool is provided for running writes
 * off the main thread.
 */
package co.in.valdero.b2ovasoolsheet.data.local;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import co.in.valdero.b2ovasoolsheet.data.local.dao.CollectionRecordDao;
import co.in.valdero.b2ovasoolsheet.data.local.dao.FinanceAccountDao;
import co.in.valdero.b2ovasoolsheet.data.local.dao.PartyDao;
import co.in.valdero.b2ovasoolsheet.model.CollectionRecord;
import co.in.valdero.b2ovasoolsheet.model.FinanceAccount;
import co.in.valdero.b2ovasoolsheet.model.Party;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Database(entities = {Party.class, FinanceAccount.class, CollectionRecord.class}, version = 5, exportSchema = false)
@TypeConverters({Converters.class})
public abstract class AppDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "vasool_db";
    // volatile makes the built instance visible to all threads.
    private static volatile AppDatabase INSTANCE;

    public abstract PartyDao partyDao();

    public abstract FinanceAccountDao financeAccountDao();

    public abstract CollectionRecordDao collectionRecordDao();

    public static ExecutorService getDatabaseWriteExecutor() {
        return databaseWriteExecutor;
    }

    // Initialised with the class, so the executor exists before any getter call.
    private static final ExecutorService databaseWriteExecutor = Executors.newFixedThreadPool(4);

    public static synchronized AppDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            // The application context is kept rather than the caller's, so the singleton does not
            // hold on to an activity.
            INSTANCE = Room.databaseBuilder(
                            context.getApplicationContext(),
                            AppDatabase.class,
                            DATABASE_NAME
                    )
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return INSTANCE;
    }
}
