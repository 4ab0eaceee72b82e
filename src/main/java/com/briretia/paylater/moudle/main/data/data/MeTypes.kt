package com.briretia.paylater.moudle.main.data.data

/** How a Me menu row shows its count: as text, as a red dot beside the count, or as a red dot alone. */
enum class HINT_TYPE {
    PER_TEXT,
    RED_POINT,
    RED_POINT_ONLY,
}

/** What a Me menu row opens. */
enum class ME_TYPE {
    Favorites,
    Address,
    Payment,
    Faq,
    ContactUs,
    ReferAFriend,
    Debug,
}
