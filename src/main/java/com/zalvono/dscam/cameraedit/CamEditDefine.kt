package com.zalvono.dscam.cameraedit

object CamEditDefine {
    /** What an instant search looks for in recordings: anything (NONE), people, pets, vehicles or motion (MD). */
    enum class InstantSearchType {
        NONE,
        PEOPLE,
        PETS,
        VEHICLE,
        MD,
    }
}
