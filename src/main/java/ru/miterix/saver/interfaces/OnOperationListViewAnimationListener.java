/*
 * Callback pair that is notified when the operation list view animation starts and when it
 * finishes.
 */
package ru.miterix.saver.interfaces;

public interface OnOperationListViewAnimationListener {
    void onOperationListViewAnimationStart();
    void onOperationListViewAnimationFinish();
}
