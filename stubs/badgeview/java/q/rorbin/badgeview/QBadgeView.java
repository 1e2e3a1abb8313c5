package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the q.rorbin:badgeview library's QBadgeView (the library is not served by Maven),
 * with only the members the app calls, under the names its documentation gives. Like the library,
 * bindTarget puts a frame in the target's place (with the target's id and layout params) that
 * holds the target and this view over it; this view draws the badge text on a rounded background
 * at the target's top end corner. No text, or hide, draws nothing.
 */
public class QBadgeView extends View implements Badge {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF badgeRect = new RectF();
    private String badgeText;
    private float padding;
    private float offsetX;
    private float offsetY;
    private boolean showShadow = true;

    public QBadgeView(Context context) {
        super(context);
        backgroundPaint.setColor(0xFFE84E40);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(px(11, TypedValue.COMPLEX_UNIT_SP));
        padding = px(5, TypedValue.COMPLEX_UNIT_DIP);
        offsetX = offsetY = px(1, TypedValue.COMPLEX_UNIT_DIP);
        updateShadow();
    }

    public Badge bindTarget(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent == null) {
            throw new IllegalStateException("The badge's target must be in a layout");
        }
        ViewGroup.LayoutParams params = target.getLayoutParams();
        int index = parent.indexOfChild(target);
        parent.removeViewAt(index);
        FrameLayout frame = new FrameLayout(getContext());
        frame.setId(target.getId());
        frame.addView(target, new FrameLayout.LayoutParams(params.width, params.height));
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(frame, index, params);
        return this;
    }

    @Override
    public Badge setBadgeText(String text) {
        badgeText = text;
        invalidate();
        return this;
    }

    @Override
    public void hide(boolean animate) {
        // The animate flag is ignored here and hiding only clears the text, whereas the library's
        // QBadgeView can play a dismiss animation when animate is true.
        setBadgeText(null);
    }

    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        textPaint.setTextSize(isSpValue ? px(size, TypedValue.COMPLEX_UNIT_SP) : size);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
        return this;
    }

    public Badge setBadgePadding(float padding, boolean isDpValue) {
        this.padding = isDpValue ? px(padding, TypedValue.COMPLEX_UNIT_DIP) : padding;
        invalidate();
        return this;
    }

    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = isDpValue ? px(offsetX, TypedValue.COMPLEX_UNIT_DIP) : offsetX;
        this.offsetY = isDpValue ? px(offsetY, TypedValue.COMPLEX_UNIT_DIP) : offsetY;
        invalidate();
        return this;
    }

    public Badge setShowShadow(boolean showShadow) {
        this.showShadow = showShadow;
        updateShadow();
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (TextUtils.isEmpty(badgeText)) {
            return;
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float height = metrics.descent - metrics.ascent + 2 * padding;
        float width = Math.max(height, textPaint.measureText(badgeText) + 2 * padding);
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        float left = rtl ? offsetX : getWidth() - offsetX - width;
        badgeRect.set(left, offsetY, left + width, offsetY + height);
        canvas.drawRoundRect(badgeRect, height / 2, height / 2, backgroundPaint);
        canvas.drawText(badgeText, badgeRect.centerX(), badgeRect.top + padding - metrics.ascent, textPaint);
    }

    private void updateShadow() {
        if (showShadow) {
            backgroundPaint.setShadowLayer(px(1, TypedValue.COMPLEX_UNIT_DIP), 0, px(1, TypedValue.COMPLEX_UNIT_DIP), 0x55000000);
        } else {
            backgroundPaint.clearShadowLayer();
        }
    }

    private float px(float value, int unit) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }
}
