package ru.miterix.saver.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import ru.miterix.saver.interfaces.OnOperationListViewAnimationListener;

/**
 * Список операций дня: ставит новый курсор в свой адаптер, проигрывает короткую анимацию и по её окончании
 * сообщает слушателю (FragmentHistory показывает кнопки смены дня только после этого).
 */
public class OperationsListView extends ListView {

    private static final int DURATION = 300;
    private OnOperationListViewAnimationListener listener;

    public OperationsListView(Context context) {
        super(context);
    }

    public OperationsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OperationsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHistoryFragmentListener(OnOperationListViewAnimationListener listener) {
        this.listener = listener;
    }

    /** Плавное появление */
    public void animateAppearance(Cursor cursor) {
        animateWith(cursor, 0, 0);
    }

    /** Следующий день въезжает справа */
    public void animateToNextDay(Cursor cursor) {
        animateWith(cursor, getWidth(), 0);
    }

    /** Предыдущий день въезжает слева */
    public void animateToPrevDay(Cursor cursor) {
        animateWith(cursor, -getWidth(), 0);
    }

    /** Новая операция: список опускается сверху */
    public void animateNewOperation(Cursor cursor) {
        animateWith(cursor, 0, -getHeight() / 4f);
    }

    private void animateWith(Cursor cursor, float fromX, float fromY) {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter)
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        ((CursorAdapter) adapter).changeCursor(cursor);

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, fromX, 0f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, fromY, 0f));
        animator.setDuration(DURATION);
        // onAnimationEnd also follows a cancel, so the listener is always told
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null)
                    listener.onOperationListViewAnimationFinish();
            }
        });
        animator.start();
    }
}
