/*
 * Declares the view contract for the recipient-choice screen, which must provide init() in
 * addition to MvpView.
 */
package net.garnetix.ui.certificates.chooseRecipient

import net.garnetix.ui.base.MvpView

interface ChooseRecipientMvpView: MvpView {
    fun init()
}
