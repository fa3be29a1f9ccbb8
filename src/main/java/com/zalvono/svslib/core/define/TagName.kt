package com.zalvono.svslib.core.define

/** A log tag: the class's simple name. */
interface TagName {
    val tagName: String
        get() = javaClass.simpleName
}
