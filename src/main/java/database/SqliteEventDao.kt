/*
 * Keeps analytics events in a local SQLite table until they are uploaded. insert adds one row or
 * replaces a row with the same id. getAll reads every row back in id order and rebuilds each event
 * from its stored bytes. delete removes a batch of rows in one transaction. The database opens on
 * first use of writableDatabase or readableDatabase: onCreate builds the table when the file is
 * new, and onUpgrade rebuilds it when DATABASE_VERSION is raised.
 */
package database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.briretia.core.dao.entity.EventEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import proto.EventOuterClass.Event

/**
 * [EventDao] over a SQLite table of pending events. The event itself is stored as its protobuf
 * bytes. Every value goes in as a bound parameter; all work runs on the IO dispatcher.
 */
class SqliteEventDao(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION),
    EventDao {

    /**
     * Runs when the database file is first created, and again from onUpgrade. AUTOINCREMENT keeps
     * table-assigned ids rising without reusing a deleted id, so id order in getAll is insertion
     * order.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (" +
                "$COL_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$COL_EVENT BLOB NOT NULL, " +
                "$COL_VERSION TEXT NOT NULL, " +
                "$COL_USER_ID TEXT, " +
                "$COL_PROJECT_NAME TEXT)",
        )
    }

    /**
     * Runs only when DATABASE_VERSION is higher than the version stored in the file, and any
     * events still waiting are lost with the old table.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Pending events are only a queue: an older layout is dropped rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        onCreate(db)
    }

    override suspend fun insert(entity: EventEntity) = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            // id 0 means "not stored yet": the table assigns one.
            if (entity.id != 0L) put(COL_ID, entity.id)
            put(COL_EVENT, entity.event.toByteArray())
            put(COL_VERSION, entity.appVersion)
            put(COL_USER_ID, entity.userId)
            put(COL_PROJECT_NAME, entity.projectName)
        }
        // With CONFLICT_REPLACE, an entity whose id is already stored overwrites that row instead
        // of failing. For example, inserting again an entity that getAll returned with id 7
        // replaces row 7.
        writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        // Without this the block would yield the insert's row id (a Long), and the override would
        // not match EventDao.insert's Unit result.
        Unit
    }

    override suspend fun getAll(): List<EventEntity> = withContext(Dispatchers.IO) {
        val columns = arrayOf(COL_ID, COL_EVENT, COL_VERSION, COL_USER_ID, COL_PROJECT_NAME)
        // Sorting by id ascending puts the oldest event first, which getAll's contract needs. The
        // getters below read by position, so they must follow the order of the columns array.
        readableDatabase.query(TABLE, columns, null, null, null, null, "$COL_ID ASC").use { c ->
            val rows = ArrayList<EventEntity>(c.count)
            while (c.moveToNext()) {
                // The nullable columns are tested with isNull before they are read. An event blob
                // that does not parse makes parseFrom throw, and that ends the whole read.
                rows += EventEntity(
                    id = c.getLong(0),
                    event = Event.parseFrom(c.getBlob(1)),
                    appVersion = c.getString(2),
                    userId = if (c.isNull(3)) null else c.getString(3),
                    projectName = if (c.isNull(4)) null else c.getString(4),
                )
            }
            rows
        }
    }

    override suspend fun delete(entities: List<EventEntity>) = withContext(Dispatchers.IO) {
        // An empty list returns at once, without opening the database or a transaction.
        if (entities.isEmpty()) return@withContext
        val db = writableDatabase
        // If any delete throws, endTransaction runs without setTransactionSuccessful and rolls
        // back, so either every listed row is removed or none is.
        db.beginTransaction()
        try {
            // Rows are matched on id only, and an id that is not in the table deletes nothing
            // without raising an error.
            entities.forEach { db.delete(TABLE, "$COL_ID = ?", arrayOf(it.id.toString())) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private companion object {
        const val DATABASE_NAME = "analytics_events.db"
        /**
         * Any change to the table layout needs this number raised, because onUpgrade is the only
         * path that rebuilds an existing table.
         */
        const val DATABASE_VERSION = 1
        const val TABLE = "event"
        const val COL_ID = "id"
        const val COL_EVENT = "event"
        const val COL_VERSION = "version"
        const val COL_USER_ID = "user_id"
        const val COL_PROJECT_NAME = "project_name"
    }
}
