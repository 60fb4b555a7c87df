/*
 * Supplies the recipient-choice presenter by joining BasePresenter with its contract, adding no
 * behaviour of its own.
 */
package net.garnetix.ui.certificates.chooseRecipient

import net.garnetix.ui.base.BasePresenter

class ChooseRecipientPresenter<V : ChooseRecipientMvpView>
    : BasePresenter<V>(), ChooseRecipientMvpPresenter<V>
