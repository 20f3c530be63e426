package com.altatix.notification

/** A piece of work that a person is told of: its [group], its [title], the folder it runs in, and what it points to. */
data class Work(val group: String, val title: String, val working: String, val link: Link)

/** What a notice points to: a file of the open folder. */
data class Link(val path: String) {
    companion object {
        fun forPath(path: String): Link = Link(path)
    }
}
