package com.briretia.core.data

/** The settings page a command was started from (the "SETTING_PAGE_ID" its verification carries). */
enum class SettingOptionsType {
    SETTINGS,
}
