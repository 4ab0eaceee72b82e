/*
 * Copies each stored campaign's show time for the recorder's current user from the Room DAO into
 * the recorder, on the IO dispatcher, once per recorder.
 */
package com.briretia.paylater.helper.popup

import com.briretia.commonbiz.db.PayerLaterDataBase
import com.blankj.utilcode.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class CampaignDataMigration {
    suspend fun migrateIfNeeded(recorder: CampaignRecorder) = withContext(Dispatchers.IO) {
        try {
            // Returns before opening the database when the recorder already reports a finished
            // migration.
            if (recorder.isMigrated()) return@withContext
            val dao = PayerLaterDataBase.getInstance(Utils.getApp().applicationContext).campaignDao()
            val userId = recorder.userId()
            val old = dao.getCampaigns(userId).orEmpty()
            old.filter { it.userId == recorder.userId() }.forEach { item ->
                item.showTime?.let {
                    recorder.recordShowTime(item.code, it.toLong())
                }
            }
            // Commit runs only after every show time has been recorded, so an exception midway
            // skips it and is only logged, leaving the migration to run again next time.
            recorder.commit()
            Timber.d("Campaign data migration completed, ${old.size}")
        } catch (e: Exception) {
            Timber.d(e, "Failed to migrate campaign data")
        }
    }
}
