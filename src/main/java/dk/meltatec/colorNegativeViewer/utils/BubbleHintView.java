/*
 * Compound hint bubble that inflates its layout into itself and exposes a text setter plus two
 * separate click hooks: one for the close control and one for the bubble body.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.meltatec.colorNegativeViewer.R;

public class BubbleHintView extends LinearLayout {
    private TextView hintText;
    private View closeView;
    private View container;

    public BubbleHintView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this as root attaches the hint layout as children of this LinearLayout,
        // so the findViewById calls below resolve inside it.
        inflate(context, R.layout.view_buble_hint, this);

        // Fetch views
        hintText = findViewById(R.id.hint_text);
        closeView = findViewById(R.id.hint_close);
        container = findViewById(R.id.hint_container);
    }

    public void setCloseClickListener(OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }

    /**
     * Redirected to the inner container, so a listener set on this view fires for taps on the
     * bubble body, not on the outer layout; the close control keeps its own listener.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        container.setOnClickListener(listener);
    }

    public void setText(int resId) {
        hintText.setText(resId);
    }

    public void setText(String text) {
        hintText.setText(text);
    }
}
