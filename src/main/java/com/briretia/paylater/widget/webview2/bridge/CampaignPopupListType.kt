/*
 * Gives Gson the full List<CampaignPopup> type, which erasure would otherwise lose.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.briretia.commonbiz.network.CampaignPopup
import com.google.gson.reflect.TypeToken

internal class CampaignPopupListType : TypeToken<List<CampaignPopup>>()
