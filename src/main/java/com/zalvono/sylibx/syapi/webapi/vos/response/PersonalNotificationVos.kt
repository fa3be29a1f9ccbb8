package com.zalvono.sylibx.syapi.webapi.vos.response

import com.google.gson.JsonObject

// The answers of SYNO.Personal.Notification.Mobile pair and stat and of .Token get, their data as the server sends it.

class PersonalNotificationMobilePairVo : BasicResponseVo() { var data: JsonObject? = null; private set }

class PersonalNotificationMobileStatVo : BasicResponseVo() { var data: JsonObject? = null; private set }

class PersonalNotificationTokenGetResponseVo : BasicResponseVo() { var data: JsonObject? = null; private set }
