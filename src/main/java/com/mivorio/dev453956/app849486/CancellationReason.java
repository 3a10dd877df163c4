package com.mivorio.dev453956.app849486;

/**
 * Why a LoadTask ended without a result. Listeners act only on a reason other than NONE, which
 * names a source not worth asking again (the message then carries that source).
 */
public enum CancellationReason {
    /**
     * The task was cancelled from outside, for example when the user closed the progress dialog.
     */
    NONE,
    /**
     * The source answered, but not with the data the task reads, for example an HTML page where a
     * stream server's statistics or an audio file were expected.
     */
    INVALID_CONTENT
}
