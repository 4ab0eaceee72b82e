package model

/** A row of tasks shown together in a list (the exposure helpers hand it to their task callback). */
class TaskGroup
