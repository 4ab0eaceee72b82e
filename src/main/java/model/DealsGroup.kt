package model

/** A row of deals shown together in a list (the exposure helpers hand it to their deals callback). */
class DealsGroup
