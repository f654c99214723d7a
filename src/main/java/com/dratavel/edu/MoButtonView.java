/*
 * Image button that forces its measured size to the width and height given to setSize, rescales
 * any bitmap it is given within a size cap, draws optional border lines over the image, and paints
 * a caption along its bottom edge. Construction reads the caption and font size from styled
 * attributes. setSize must then run before layout and before setImageBitmap, because both read the
 * stored width, height and button type, which are zero or null until then. The fill flag changes
 * three paths: bitmaps are padded and top-aligned instead of rescaled, the right border is
 * skipped, and no caption is drawn.
 */
package com.dratavel.edu;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageButton;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.ScalingUtilities;

public class MoButtonView extends android.support.v7.widget.AppCompatImageButton {

    private static final String mClass = "MoButtonView";

    /**
     * Chooses the fill-mode padding layout in setImageBitmap, and whether bitmaps are capped at
     * 320 pixels or at the screen width (BUT_DOUBLE).
     */
    public enum ButType {
        BUT_DOUBLE,
        BUT_LEFT,
        BUT_RIGHT,
    };

    private String mCaption;

    int mBorderColour;
    /**
     * Half the border width. In fill mode it pads the left of a BUT_RIGHT button and the right of
     * a BUT_LEFT one, while the full width pads the outer sides.
     */
    private float mHalfMiddleBorderWidth;
    private int mBorderWidth;

    /**
     * Target width and height set by setSize. onMeasure reports exactly these, so the view
     * measures as 0 by 0 until setSize runs.
     */
    private int mMoWidth;
    private int mHeight;

    private boolean mShowBottomBorder = false;
    private boolean mShowTopBorder = false;
    private boolean mShowRightBorder = false;
    private boolean mFillButton = false;

    /**
     * The font size of the text.
     */
    private int mCaptionFontSize;

    /**
     * The font colour of the text.
     */
    int mTextColour;

    /**
     * Paint used for the caption text.
     */
    private TextPaint mTextPaint;

    /**
     * The width available for the caption text.
     */
    private float mTextWidth;

    /**
     * The bottom of the caption font metrics.
     */
    private float mTextHeight;

    /**
     * Padding captured from the view in init. setImageBitmap zeroes all four in fill mode, and
     * that change persists for every later call.
     */
    int mPaddingLeft;
    int mPaddingRight;
    int mPaddingTop;
    int mPaddingBottom;

    private ButType mButType;

    public void showTopBorder() { mShowTopBorder = true; }
    public void showRightBorder() { mShowRightBorder = true; }
    public void showBottomBorder() { mShowBottomBorder = true; }

    public void fillButton() { mFillButton = true; }

    public void setTextColour(int colour) { mTextColour = colour; }
    public void setBorderColour(int colour) { mBorderColour = colour; }
    /**
     * Stores the size and button type and pins the minimum and maximum width and the maximum
     * height on the base view. It then recomputes the caption wrap width, which is derived from
     * the width.
     */
    public void setSize(int height, int width, int borderWidth, ButType but_type)
    {
        final Logger logger = new Logger(mClass, "setSize (W,H,B)");
        mHeight = height; mMoWidth = width;
        super.setMinimumWidth(mMoWidth);
        super.setMaxHeight(mHeight);
        mBorderWidth = borderWidth;
        // Example: a border width of 6 gives 3.
        mHalfMiddleBorderWidth = mBorderWidth/2;
        mButType = but_type;
        super.setMaxWidth(width);
        invalidateTextPaintAndMeasurements();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final Logger logger = new Logger(mClass, "onMeasure");

        // The base measurement still runs, then its result is replaced with the size from setSize,
        // whatever the parent's measure specs request.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(mMoWidth, mHeight);
    }

    public MoButtonView(Context context) {
        super(context);
        init(null, 0);
    }

    public MoButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public MoButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Reads the two styled attributes, caches the current padding and builds the caption paint. It
     * runs from every constructor before setSize, so the width used for the text is still 0 here.
     */
    private void init(AttributeSet attrs, int defStyle)
    {

        final Logger logger = new Logger(mClass, "init");

        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.MoButtonView, defStyle, 0);

        mPaddingLeft = getPaddingLeft();
        mPaddingTop = getPaddingTop();
        mPaddingRight = getPaddingRight();
        mPaddingBottom = getPaddingBottom();

        if (mFillButton)
        {
            mPaddingTop = StartActivity.gMenuBorderWidth;
            super.setPadding(0, 0, 0, 0);
        }

        // caption attribute
        mCaption = a.getString(0);

        float screenDensity;
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int screenwidth = displayMetrics.widthPixels;
        mTextColour = Color.BLACK;

        // Screen width in whole multiples of 480 pixels, floored at 1. A 1080 px screen gives 2
        // and a default caption size of 72, while any width under 960 gives 1 and 36.
        screenDensity = screenwidth/480;
        if (screenDensity < 1.0f)
        {
            screenDensity = 1.0f;
        }
        int defaultSize = (int)(36f*screenDensity);

        // caption size attribute
        mCaptionFontSize = a.getInt(1, defaultSize);

        // ensure you call recycle()
        a.recycle();

        // Set up a TextPaint object for drawing text
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        // Update TextPaint and text measurements from attributes
        invalidateTextPaintAndMeasurements();

    }

    // Set up the text paint object and
    // text measurements.

    private void invalidateTextPaintAndMeasurements()
    {

        // Applies the current size and colour to mTextPaint. The wrap width is set to 0 when there
        // is no caption.
        mTextPaint.setTextSize(mCaptionFontSize);
        mTextPaint.setColor(mTextColour);
        if (mCaption != null)
        {
            // Depends on mMoWidth, so setSize, setCaption and setCaptionFontSize each recompute it.
            mTextWidth = mMoWidth - (mPaddingLeft + mPaddingRight);
        }
        else
        {
            mTextWidth = 0;
        }

        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        mTextHeight = fontMetrics.bottom;
    }

    /**
     * Scales the bitmap to the space inside the padding, capping each side at 320 pixels, or at
     * the screen width for BUT_DOUBLE, and hands it to the base class. In fill mode the bitmap is
     * not resized; padding shaped by the button type and FIT_START alignment place it instead. If
     * scaling is skipped or fails, the original bitmap is used.
     */
    @Override
    public void setImageBitmap(Bitmap bm)
    {
        final Logger logger = new Logger(mClass, "setImageBitmap");

        if (mFillButton)
        {
            mPaddingTop = mPaddingBottom = mPaddingLeft = mPaddingRight = 0;
        }

        // Example: a width of 400 with 20 px padding on each side gives 360, capped to 320 for a
        // non-double button. On a 1080 px wide screen a BUT_DOUBLE button keeps 360.
        int dstWidth = mMoWidth - (mPaddingLeft + mPaddingRight);
        int dstHeight = mHeight - (mPaddingTop + mPaddingBottom);

        int max_width = 320;

        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;

        if (mButType == ButType.BUT_DOUBLE) {
            max_width = screenWidth;
        }

        if (dstWidth > max_width)
        {
            dstWidth = max_width;
        }

        if (dstHeight > max_width)
        {
            dstHeight = max_width;
        }

        // A null bitmap is logged and ignored, leaving the current image unchanged; in fill mode
        // the padding fields were already zeroed above.
        if (bm == null)
        {
            logger.error("BM is null");
            return;
        }

        Bitmap reBm = bm;

        if (mFillButton) {

            int left = 0, top = 0, right = 0, bottom = 0;

            // Bottom padding is always 0, and when the global menu border width is not positive
            // all four sides are 0.
            if (StartActivity.gMenuBorderWidth > 0) {

                if (mButType != ButType.BUT_DOUBLE) {
                    if (mButType == ButType.BUT_RIGHT) {
                        left = (int) mHalfMiddleBorderWidth;
                        top = mBorderWidth;
                        right = mBorderWidth;
                    } else {
                        right = (int) mHalfMiddleBorderWidth;
                        top = mBorderWidth;
                        left = mBorderWidth;
                    }
                }
                else
                {
                    logger.info(mCaption + " Is double Button");
                    left = mBorderWidth; top = mBorderWidth; right = mBorderWidth;
                }
            }

            super.setPadding(left, top, right, 0);
            super.setScaleType(ImageView.ScaleType.FIT_START);

        }
        else
        {
            // if maximums are enabled, then return image sized within those maximums, otherwise use
            // button default size
            if ((dstWidth > 0) && (dstHeight > 0)) {
                reBm = ScalingUtilities.createScaledBitmap(bm, dstWidth, dstHeight, ScalingUtilities.ScalingLogic.FIT);
            } else {
                // A non-positive target size, for example before setSize has run, skips scaling
                // and falls through to the original bitmap below.
                reBm = null;
            }
        }

        if (reBm == null)
        {
            logger.error("Failed to rescale BM ");
            reBm = bm;
        }

        super.setImageBitmap(reBm);

    }

    /**
     * Uses the system display density, not this view's resources. Example: 10 dp at density 2.0
     * gives 20 px, with any fraction truncated.
     */
    public static int dpToPx(int dp)
    {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Draws the image through the base class, then the enabled border lines with a 4 px stroke,
     * then the caption, so borders and text sit on top of the image.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        Paint linePaint = new Paint();
        linePaint.setColor(mBorderColour);
        linePaint.setStrokeWidth(4);
        linePaint.setStyle(Paint.Style.STROKE);

        final Logger logger = new Logger(mClass, "onDraw");

        int height = getHeight();

        if (mShowTopBorder)
        {
            canvas.drawLine(0, 0, getWidth(), 0, linePaint);
        }

        if (mShowRightBorder && !mFillButton)
        {
            // margin for top and bottom of border. never apply to MenuFiller button
            int margin = StartActivity.gMenuBorderVertMargin * 2;
            canvas.drawLine(getWidth(), margin, getWidth(), getHeight() - margin, linePaint);
        }

        if (mShowBottomBorder)
        {
            canvas.drawLine(0, getHeight(), getWidth(), getHeight(), linePaint);
        }

        float textWidth = getWidth();

        int paddingLeft = mPaddingLeft;
        int paddingRight = mPaddingRight;
        float textWithPadding = mTextHeight;

        String useThis = mCaption;
        // Fill-mode buttons never show the caption, even when one is set.
        if (mCaption == null || mCaption.length() == 0 || mFillButton) {
               useThis = null;
        }

        if (useThis != null) {

            int fontsize = mCaptionFontSize;

            StaticLayout stl;
            int linecount = 0;
            TextPaint paint = new TextPaint();
            paint.setColor(mTextColour);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            // shrink the font until the caption fits on two lines or reaches the minimum size
            do {

                paint.setTextSize(fontsize);

                stl = StaticLayout.Builder.obtain(mCaption, 0, mCaption.length(), paint, (int) mTextWidth)
                       .setAlignment(Layout.Alignment.ALIGN_CENTER)
                       .build();

                linecount = stl.getLineCount();
                // Example: starting at 36, a caption wrapping to three lines is retried at 35, 34
                // and so on. Once the size drops to 12 or below the loop stops, keeping the last
                // layout built even if it still has more than two lines.
                if (linecount > 2) {
                    fontsize--;
                }

                if ((linecount > 2) && (fontsize <= 12)) {
                    break;
                }

            } while (linecount > 2);

            // stl.getHeight returns the height of stl after it has had text explicitly set for it
            double ch = (double)stl.getHeight();
            // Adding 10% to the layout height lifts the text off the bottom edge. A 200 px view
            // with a 100 px layout gets ch 110, so the text top sits at y 90.
            ch *= 1.1;

            int ta = (int)(height - ch);

            // Shifts the canvas so the wrapped block, centred within the padded text width, starts
            // after the left padding.
            canvas.translate(mPaddingLeft, ta);
            stl.draw(canvas);

        }

        linePaint.setColor(mTextColour);

    }

    /**
     * Gets the caption text.
     *
     * @return The caption text.
     */
    public String getCaption() {
        return mCaption;
    }

    /**
     * Sets the caption text drawn on the button.
     *
     * @param caption The caption text to use.
     */
    public void setCaption(String caption) {
        mCaption = caption;
        // onDraw reads mCaption directly. This call only refreshes the wrap width, which switches
        // between 0 and the padded width as the caption becomes null or not.
        invalidateTextPaintAndMeasurements();
    }

    /**
     * Gets the caption font size.
     *
     * @return The caption font size.
     */
    public int getCaptionFontSize() {
        return mCaptionFontSize;
    }

    /**
     * Sets the caption font size.
     *
     * @param fontSize The caption font size to use.
     */
    public void setCaptionFontSize(int fontSize) {
        mCaptionFontSize = fontSize;
        // onDraw starts its shrinking loop from this size, so it is the largest size a caption can
        // be drawn at.
        invalidateTextPaintAndMeasurements();
    }

}
