/*
 * Opens paylater.db, creates the campaign table on first open, and hands out a single CampaignDao
 * bound to this helper. getInstance keeps one instance per process.
 */
package com.briretia.commonbiz.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The app's own database (one per process): the campaign pop-ups shown to each user. */
class PayerLaterDataBase private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {

    private val campaignDao = CampaignDao(this)

    fun campaignDao(): CampaignDao = campaignDao

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CampaignDao.CREATE_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops the campaign table and recreates it empty, so stored show times
        // are lost.
        db.execSQL("DROP TABLE IF EXISTS ${CampaignDao.TABLE}")
        onCreate(db)
    }

    companion object {
        private const val DATABASE_NAME = "paylater.db"
        private const val DATABASE_VERSION = 1

        @Volatile
        private var instance: PayerLaterDataBase? = null

        /**
         * The volatile read skips the lock once the instance is set. The second check inside the
         * lock stops two threads from each building a helper.
         */
        fun getInstance(context: Context): PayerLaterDataBase =
            instance ?: synchronized(this) { instance ?: PayerLaterDataBase(context).also { instance = it } }
    }
}
