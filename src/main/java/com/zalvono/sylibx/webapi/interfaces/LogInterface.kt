/*
 * Tags any object with its simple class name, or its full name when the class is anonymous, since
 * that simple name is empty.
 */
package com.zalvono.sylibx.webapi.interfaces

interface LogInterface {
    val <T : Any> T.TAG: String
        get() {
            return if (javaClass.isAnonymousClass) {
                javaClass.name
            } else {
                javaClass.simpleName
            }
        }
}
