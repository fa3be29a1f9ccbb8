/*
 * Groupings that decide which row menu the adapter shows.
 */
package com.zalvono.sylibx.switchaccount.core.ui.adapter

enum class Category {
    Current,
    History,
    Other
}
