package com.briretia.paylater.moudle.merchant.ui.adapter.provider

/** The home feed's task-list item (HomeExposureHelper reports its exposures and slide-skips). */
class TaskListVo
