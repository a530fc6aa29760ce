/*
 * Stages of a network fetch. Only NOT_CONNECTED and ERROR_OCCURRED give a string resource for an
 * error message; the rest return null.
 */
package jp.co.dorrivex.hobonichiapp.network

import jp.co.dorrivex.hobonichiapp.R

enum class FetchState {
    NEEDED,

    FETCHING,

    NOT_CONNECTED {
        override fun getErrorMessageId(): Int? = R.string.web_error_could_not_finish_not_connected
    },
    ERROR_OCCURRED {
        override fun getErrorMessageId(): Int? = R.string.web_error_could_not_finish
    },

    DONE;

    open fun getErrorMessageId(): Int? = null
}
