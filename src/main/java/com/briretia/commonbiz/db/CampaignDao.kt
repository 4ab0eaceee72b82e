/*
 * Reads and writes the campaign rows of one user through the given SQLiteOpenHelper: getCampaigns
 * lists them, insert adds or replaces a row, and update changes one row's show time. A row is
 * keyed by user id and code together.
 */
package com.briretia.commonbiz.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The campaign pop-ups each user was shown, in the app database's campaign table. Every value
 * goes in as a bound parameter; callers run it off the main thread.
 */
class CampaignDao(private val helper: SQLiteOpenHelper) {

    /**
     * Returns an empty list when the user has no rows.
     */
    fun getCampaigns(userId: String): List<CampaignEntity>? =
        helper.readableDatabase.query(
            TABLE, arrayOf(COL_USER_ID, COL_CODE, COL_SHOW_TIME), "$COL_USER_ID = ?", arrayOf(userId),
            null, null, null,
        ).use { c ->
            val rows = ArrayList<CampaignEntity>(c.count)
            while (c.moveToNext()) {
                // Columns are read by their position in the projection above. A NULL show_time
                // stays null here, where getLong would give 0.
                rows += CampaignEntity(c.getString(0), c.getString(1), if (c.isNull(2)) null else c.getLong(2))
            }
            rows
        }

    fun insert(entity: CampaignEntity) {
        val values = ContentValues().apply {
            put(COL_USER_ID, entity.userId)
            put(COL_CODE, entity.code)
            put(COL_SHOW_TIME, entity.showTime)
        }
        // With CONFLICT_REPLACE, a second insert for the same user and code replaces the earlier
        // row instead of failing.
        helper.writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun update(userId: String, code: String?, showTime: Long) {
        val values = ContentValues().apply { put(COL_SHOW_TIME, showTime) }
        // In SQL, = never matches NULL, so a null code needs IS NULL to find its row.
        if (code == null) {
            helper.writableDatabase.update(TABLE, values, "$COL_USER_ID = ? AND $COL_CODE IS NULL", arrayOf(userId))
        } else {
            helper.writableDatabase.update(TABLE, values, "$COL_USER_ID = ? AND $COL_CODE = ?", arrayOf(userId, code))
        }
    }

    companion object {
        const val TABLE = "campaign"
        private const val COL_USER_ID = "user_id"
        private const val COL_CODE = "code"
        private const val COL_SHOW_TIME = "show_time"

        /**
         * The composite primary key allows one row per user and code.
         */
        const val CREATE_TABLE = "CREATE TABLE $TABLE ($COL_USER_ID TEXT NOT NULL, $COL_CODE TEXT, " +
            "$COL_SHOW_TIME INTEGER, PRIMARY KEY ($COL_USER_ID, $COL_CODE))"
    }
}
