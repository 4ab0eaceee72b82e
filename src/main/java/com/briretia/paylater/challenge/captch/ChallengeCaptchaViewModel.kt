package com.briretia.paylater.challenge.captch

import androidx.lifecycle.ViewModel
import com.briretia.commonbiz.mvi.base.UiEvent

/** What the captcha pages' view model tells them; the captcha answers through its own view. */
sealed interface ChallengeCaptchaEvent : UiEvent

/** The view model of the captcha pages: the captcha keeps its own state, so it holds none. */
class ChallengeCaptchaViewModel : ViewModel()
