/*
 * Fades a RecyclerView row while it is being swiped and leaves all other item-touch behaviour to
 * ItemTouchHelper.Callback and its subclasses.
 */
package app.media.util;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

abstract public class FadeSwipeCallback extends ItemTouchHelper.Callback {

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Alpha falls linearly with swipe distance. A dX of 270 on a 1080-pixel list gives
            // ratio 0.25 and alpha 0.75, and a full-width swipe gives 0.
            float ratio = Math.abs(dX) / recyclerView.getWidth();
            final float alpha = 1.0f - ratio;
            viewHolder.itemView.setAlpha(alpha);
        }
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
