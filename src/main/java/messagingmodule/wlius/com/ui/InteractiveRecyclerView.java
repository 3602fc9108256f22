package messagingmodule.wlius.com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that tells one listener whether its last attached child's bottom lines up with the
 * visible bottom edge.
 */
public class InteractiveRecyclerView extends RecyclerView {

    OnBottomReachedListener mListener;

    public InteractiveRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InteractiveRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InteractiveRecyclerView(Context context) {
        super(context);
    }


    /**
     * The listener hears about every scroll change, either as reached or as the remaining
     * distance, before the parent handles it.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        View view = getChildAt(getChildCount() - 1);
        // With no child attached there is no bottom to measure.
        if (view == null) {
            super.onScrollChanged(l, t, oldl, oldt);
            return;
        }

        //Distance between the last child's bottom and the visible bottom edge
        int bottomDetector = view.getBottom()-(getHeight()+getScrollY());
        // Example: last child bottom 1200, height 1000, scroll Y 150 gives 50, sent as
        // onBottomLeaved(50); only an exact 0 counts as the bottom.
        if (mListener!=null){
            //Did we reached the bottom?
            if (bottomDetector==0){
                //At the bottom of Child and RecyclerView
                Log.i("SCROLL", String.format("Bottom: %s Height:%s Y: %s",view.getBottom(),getHeight(),getScrollY()));
                mListener.onBottomReached();
            }else{
                //Not at the bottom
                mListener.onBottomLeaved(bottomDetector);
            }
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }

    //Get OnBottomListener
    public OnBottomReachedListener getOnBottomReachedListener() {
        return mListener;
    }
    //Set an OnBottomListener
    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener){
        mListener = onBottomReachedListener;
    }
    //To listen our Reached Bottom event
    public interface OnBottomReachedListener {
        void onBottomReached();
        void onBottomLeaved(int value);
    }


    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
    }
}
