/*
 * Carries the answer's notification settings; the private setter leaves them read-only to outside
 * code.
 */
package com.zalvono.sylibx.syapi.webapi.vos.response

import com.zalvono.sylibx.syapi.webapi.data.PersonalNotificationSettings

/** SYNO.Personal.Notification.Settings get. */
class PersonalNotificationSettingsVo : BasicResponseVo() {
    var data: PersonalNotificationSettings? = null
        private set
}
