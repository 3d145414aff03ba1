/*
 * Gives AbstractIntroActivity a fixed update title and update link, both returned from the
 * companion's constants.
 */
package com.zenrarex.officekeeper.ui

class IntroActivity : AbstractIntroActivity() {
    override fun getUpdateTitle(): String {
        return APP_UPDATE_TITLE
    }

    override fun getUpdateLink(): String {
        return APP_UPDATE_LINK
    }

    companion object {
        const val APP_UPDATE_TITLE = "오피스키퍼"
        const val APP_UPDATE_LINK = "http://update.example/app"
    }
}
