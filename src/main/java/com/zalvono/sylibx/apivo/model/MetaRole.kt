/*
 * Lists the roles carried in API meta, each with its JSON string.
 */
package com.zalvono.sylibx.apivo.model

enum class MetaRole(val value: String?) {
    None(value = null),
    UnAuth("unauth"),
    Normal("normal"),
    Admin("admin"),
    ;

    companion object {
        /**
         * Null or unmatched strings give None, and matching is case-sensitive.
         */
        fun fromString(value: String?): MetaRole {
            return MetaRole.entries.firstOrNull { it.value == value } ?: None
        }
    }
}
