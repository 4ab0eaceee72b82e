package com.briretia.paylater.moudle.auditing

/**
 * The repository [AuditingViewModel] holds. No caller asks it for anything: the auditing page polls the
 * audit status through its web page's `proxyRequest`.
 */
class AuditingRepository
