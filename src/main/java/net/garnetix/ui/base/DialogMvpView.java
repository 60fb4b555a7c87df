/*
 * MvpView for dialogs, adding a call that lets a presenter close the dialog.
 */
package net.garnetix.ui.base;

public interface DialogMvpView extends MvpView {
    void dismissDialog();
}
