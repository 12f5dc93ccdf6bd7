package eu.albetec.viewsensor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Holds the device list: a downward pull of at least the slide distance, started while the list
 * shows its first row, starts one refresh until refreshComplete. Every touch still reaches the
 * list, so taps on the rows work as usual.
 */
public class MyPullToRefresh extends LinearLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private ListView listView;
    private OnRefreshListener listener;
    private int slide;
    private float startY;
    private boolean pulling, refreshing;

    public MyPullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setListView(ListView list) {
        listView = list;
    }

    public void setOnRefreshListener(OnRefreshListener l) {
        listener = l;
    }

    public void setSlide(int pixels) {
        slide = pixels;
    }

    public void refreshComplete() {
        refreshing = false;
    }

    private boolean atTop() {
        return listView.getFirstVisiblePosition() == 0
                && (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                pulling = atTop();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (pulling && !refreshing && ev.getY() - startY >= slide) {
                    pulling = false;
                    refreshing = true;
                    listener.onRefresh();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
