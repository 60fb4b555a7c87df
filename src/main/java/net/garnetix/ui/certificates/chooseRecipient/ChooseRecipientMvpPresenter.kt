/*
 * Declares the presenter contract for the recipient-choice screen, adding nothing to MvpPresenter
 * bound to its view type.
 */
package net.garnetix.ui.certificates.chooseRecipient

import net.garnetix.ui.base.MvpPresenter

interface ChooseRecipientMvpPresenter<V: ChooseRecipientMvpView>: MvpPresenter<V>
