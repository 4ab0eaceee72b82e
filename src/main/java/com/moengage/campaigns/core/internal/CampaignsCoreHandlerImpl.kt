/*
 * Connects the campaigns module to the core SDK lifecycle. initialize builds one
 * CampaignsController and passes it, in order, to the initializer steps for controller, database
 * and listeners. migrateDatabase copies campaign data from the previous adapter to the current
 * one. handleIntent passes intents to the router for the given SDK instance, and getModuleInfo
 * reports this module's name and version.
 */
package com.moengage.campaigns.core.internal

import initialization.CampaignModuleInitializer
import modules.CoreModuleHandler
import storage.DatabaseAdapter
import android.content.Context
import androidx.annotation.Keep
import logging.SdkLogger
import model.ModuleInfo
import model.SdkInstance
import controller.CampaignsController
import intent.IntentMetaData
import migration.DatabaseMigrator
import router.IntentRouter

/**
 * Keeps the class from being removed or renamed by code shrinking.
 */
@Keep
class CampaignsCoreHandlerImpl : CoreModuleHandler {

    private val tag = "CAMPAIGNS_CORE_1.3.0_CampaignsCoreHandlerImpl"

    //  mark: public api
    /** Initializes the module. */
    override fun initialize(context: Context, sdkInstance: SdkInstance) {
        try {
            // When remote config disables the module, it returns at once, so no controller,
            // database or listeners are set up.
            if (!sdkInstance.remoteConfig.isModuleEnabled) return
            val controller = CampaignsController(
                context = context,
                sdkInstance = sdkInstance,
            )
            // The same controller instance is shared by all three setup calls, which run in the
            // order controller, database, listeners.
            CampaignModuleInitializer.setupController(
                instance = sdkInstance,
                controller = controller,
            )
            CampaignModuleInitializer.setupDatabase(
                sdkInstance = sdkInstance,
                campaignsController = controller,
            )
            CampaignModuleInitializer.setupListeners(
                instance = sdkInstance,
                campaignsController = controller,
            )
        } catch (e: Throwable) {
            // A failure in any setup step is logged and swallowed, so later steps are skipped but
            // no exception reaches the caller.
            sdkInstance.logger.log(1, e) { "$tag initialize(): " }
        }
    }

    /** Migrates data from the previous database to the current one. */
    override fun migrateDatabase(
        sdkInstance: SdkInstance,
        previousDbAdapter: DatabaseAdapter,
        currentDbAdapter: DatabaseAdapter
    ) {
        // Unlike initialize, this has no try/catch, so any exception thrown by the migration
        // propagates to the caller.
        DatabaseMigrator(
            sdkInstance = sdkInstance,
            v2Db = previousDbAdapter,
            v3Db = currentDbAdapter,
        ).migrate()
    }

    /** Handles incoming intents. */
    override fun handleIntent(
        context: Context,
        sdkInstance: SdkInstance,
        intentMetaData: IntentMetaData
    ) {
        // The router is looked up per sdkInstance, so intents are handled in the context of the
        // instance that received them.
        IntentRouter
            .forInstance(sdkInstance = sdkInstance)
            .route(context, intentMetaData)
    }

    override fun getModuleInfo(): List<ModuleInfo> = listOf(
        ModuleInfo(
            name = "campaigns-core",
            version = "1.3.0",
            isDefaultModule = true,
        )
    )
}
