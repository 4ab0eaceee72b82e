package com.briretia.paylater.datacollect.api

/**
 * @param isActive 是否查询活跃应用
 * @param isQuery 是否查询静止应用
 * @param useIntentAction 是否使用Intent-Action 查询APP (收集小于30的应用)
 * @param isQueryAllAtTarget30 是否查询所有(targetSDK<=30)的app 不管有没有指定包名
 * @param appList 指定需要查询的包名
 */
class QueryAppRequire(
        val isActive:Boolean = true,
        val isQuery: Boolean = true,
        val useIntentAction:Boolean = false,
        val isQueryAllAtTarget30:Boolean = false,
        val appList: List<String>
) : DataRequire
