/*
 * Gives a view model an auditing repository; it declares no members.
 */
package com.briretia.paylater.moudle.auditing

import com.briretia.commonbiz.mvvm.base.BaseViewModel

class AuditingViewModel constructor(
    private val auditingRepo: AuditingRepository
) : BaseViewModel()
