package com.renvovia.plugins.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * First-level menu list that the user reorders: a long press lifts the row, the finger drags it
 * over the others, which swap places as it passes them, and on release the new order goes to the
 * adapter and to the page.
 */
public class MenuOrdinamento extends ListView {

    private ArrayList<HashMap<String, String>> menuList;
    private Menu menu;
    private BitmapDrawable hoverCell;
    private Rect hoverCellOriginalBounds;
    private Rect hoverCellCurrentBounds;
    /**
     * The bitmap moves by the finger's distance from this Y.
     */
    private int downY = -1;
    private int lastEventY = -1;
    /**
     * Adapter position of the lifted row; it follows the row through every swap.
     */
    private int mobilePosition = INVALID_POSITION;

    public MenuOrdinamento(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Returning true consumes the long press, so no click follows; the real row is hidden and
        // the bitmap stands in for it.
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mobilePosition = position;
                hoverCell = creaCellaMobile(view);
                view.setVisibility(View.INVISIBLE);
                return true;
            }
        });
    }

    public void setMenuList(ArrayList<HashMap<String, String>> menuList) {
        this.menuList = menuList;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    /** The lifted row drawn as a bitmap at the row's place. */
    private BitmapDrawable creaCellaMobile(View view) {
        // A view with no size yet would give a zero side, which createBitmap rejects, so each side
        // is at least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // In the list's coordinates, the same ones dispatchDraw paints in.
        hoverCellOriginalBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        hoverCellCurrentBounds = new Rect(hoverCellOriginalBounds);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setBounds(hoverCellCurrentBounds);
        return drawable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Recorded for every gesture, because the long press that lifts a row comes later
                // in the same gesture.
                downY = (int) event.getY();
                lastEventY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                if (hoverCell != null) {
                    lastEventY = (int) event.getY();
                    // Only the vertical position follows the finger. e.g. row top 200, down at
                    // 230, finger now at 290: bitmap top 260.
                    hoverCellCurrentBounds.offsetTo(hoverCellOriginalBounds.left,
                            hoverCellOriginalBounds.top + lastEventY - downY);
                    hoverCell.setBounds(hoverCellCurrentBounds);
                    scambiaCelle();
                    invalidate();
                    // Not passing the move to super keeps the list from scrolling or pressing rows
                    // while a row is lifted.
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (hoverCell != null) {
                    rilascia();
                    // The release ends the drag here instead of reaching the list as a click.
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /** Swaps the lifted row with the row under the centre of the bitmap, if it is another one. */
    private void scambiaCelle() {
        // A point over a divider or outside the rows gives INVALID_POSITION, and nothing moves.
        int target = pointToPosition(hoverCellCurrentBounds.centerX(), hoverCellCurrentBounds.centerY());
        if (target == INVALID_POSITION || target == mobilePosition) {
            return;
        }
        // The data and mobilePosition change together, so the next swap starts from the lifted
        // row's real index.
        Collections.swap(menuList, mobilePosition, target);
        mobilePosition = target;
        ((MenuAdapter) getAdapter()).notifyDataSetChanged();
    }

    /** The bitmap settles into the lifted row's new slot, then the drop completes. */
    private void rilascia() {
        // Child index is the adapter position minus the first visible position.
        View mobileView = getChildAt(mobilePosition - getFirstVisiblePosition());
        // Only the top moves; left and height stay the row's. These bounds become the animation's
        // end value.
        hoverCellCurrentBounds.offsetTo(hoverCellOriginalBounds.left, mobileView.getTop());
        AnimatorDetector animator = AnimatorDetector.newInstance();
        animator.updateParams(hoverCell, hoverCellCurrentBounds, this);
        animator.createBoundEvaluator();
        animator.manageEndingAni(mobileView);
    }

    /** Called when the drop animation ends: the new order goes to the adapter and the page. */
    void spostamentoConcluso(View view) {
        // Cleared first, so layoutChildren and dispatchDraw stop treating any row as lifted.
        hoverCell = null;
        mobilePosition = INVALID_POSITION;
        view.setVisibility(View.VISIBLE);
        ((MenuAdapter) getAdapter()).updateList(menuList);
        // The page hears of the move before the menu is saved.
        menu.gestioneSpostamento(view);
        menu.salvaMenu();
        invalidate();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        for (int i = 0; i < getChildCount(); i++) {
            // After notifyDataSetChanged the child views are recycled, so the hidden one may now
            // show another position; visibility is reset from mobilePosition after every layout.
            boolean mobile = hoverCell != null && getFirstVisiblePosition() + i == mobilePosition;
            getChildAt(i).setVisibility(mobile ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the bitmap stays above them.
        super.dispatchDraw(canvas);
        if (hoverCell != null) {
            hoverCell.draw(canvas);
        }
    }
}
