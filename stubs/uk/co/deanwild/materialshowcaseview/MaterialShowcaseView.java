// Stand-in for uk.co.deanwild.materialshowcaseview.MaterialShowcaseView of the showcase library
// (com.github.deano2390:MaterialShowcaseView), which is not served here: a mask over the window with a
// hole around the target view, a text and a dismiss button.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private View target;
    private int maskColour = Color.argb(0xDD, 0, 0, 0);
    private long delay;
    private boolean dismissOnTouch;
    private boolean rectangle;
    private IShowcaseListener listener;
    private final TextView contentView;
    private final TextView dismissView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];
    Runnable sequenceListener;

    public MaterialShowcaseView(Activity activity) {
        super(activity);
        setWillNotDraw(false);
        setClickable(true);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        contentView = new TextView(activity);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(18);
        dismissView = new TextView(activity);
        dismissView.setTextColor(Color.WHITE);
        dismissView.setTextSize(16);
        dismissView.setPadding(0, pad, 0, 0);
        dismissView.setOnClickListener(v -> hide());
        box.addView(contentView);
        box.addView(dismissView);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(v -> {
            if (dismissOnTouch) hide();
        });
    }

    void applyConfig(ShowcaseConfig config) {
        if (config.maskColor != null) maskColour = config.maskColor;
    }

    void show(final Activity activity) {
        postDelayedShow(activity);
    }

    private void postDelayedShow(final Activity activity) {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.postDelayed(new Runnable() {
            public void run() {
                if (activity.isFinishing() || getParent() != null) return;
                decor.addView(MaterialShowcaseView.this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (listener != null) listener.onShowcaseDisplayed(MaterialShowcaseView.this);
            }
        }, delay);
    }

    private void hide() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        if (listener != null) listener.onShowcaseDismissed(this);
        if (sequenceListener != null) sequenceListener.run();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (target != null && target.isShown()) {
            int[] own = new int[2];
            getLocationInWindow(own);
            target.getLocationInWindow(location);
            float l = location[0] - own[0], t = location[1] - own[1];
            RectF r = new RectF(l, t, l + target.getWidth(), t + target.getHeight());
            if (rectangle) {
                path.addRect(r, Path.Direction.CCW);
            } else {
                path.addCircle(r.centerX(), r.centerY(), Math.max(r.width(), r.height()) / 2f + 10, Path.Direction.CCW);
            }
        }
        paint.setColor(maskColour);
        canvas.drawPath(path, paint);
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissView.setText(text);
            return this;
        }

        public Builder setDelay(int delay) {
            view.delay = delay;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.maskColour = colour;
            return this;
        }

        /**
         * In this stub this call changes nothing and only returns the builder, unlike the library,
         * where it makes the showcase render over the navigation bar.
         */
        public Builder renderOverNavigationBar() {
            return this;
        }

        public Builder withRectangleShape() {
            view.rectangle = true;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            view.listener = listener;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
