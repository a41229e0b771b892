/*
 * Shows committed text followed by a live temporary segment drawn in the highlight colour, and
 * keeps the view scrolled to its newest line. addFinalText appends to mFinalText and clears the
 * temporary segment, while updateTemporaryText replaces that segment. Both paths go through
 * updateDisplay, which rebuilds the spanned text and, on the next pre-draw, calls
 * scrollToBottomReal. A global layout listener shows the preset text on first layout and calls the
 * debounced scrollToBottom whenever the view's size changes. Both scroll paths animate through one
 * shared ValueAnimator in smoothScrollTo.
 */
package com.pellanex.sdk.core.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatTextView;

import com.bytedance.starburst.sdk.R;

/**
 * 支持分段、临时文本、可配置颜色、滚动管理的TextView。
 * 适用于语音识别、翻译等多段落协作场景，支持逐条累积和临时内容高亮。
 */
public class SegmentTextView extends AppCompatTextView {
    /**
     * Fallback colours that initColors uses when the XML attributes are absent.
     */
    private static final int DEFAULT_NORMAL_COLOR = Color.parseColor("#CCCCCC");
    private static final int DEFAULT_HIGHLIGHT_COLOR = Color.parseColor("#FF4081");

    /**
     * Last view size seen by the global layout listener; starting at 0 makes the first non-zero
     * layout count as a change and trigger a scroll.
     */
    private int mLastHeight = 0;
    private int mLastWidth = 0;
    /**
     * Grows only through addFinalText and is emptied by clearAll; its length is the start offset
     * of the highlight span in updateDisplay.
     */
    private final SpannableStringBuilder mFinalText = new SpannableStringBuilder();  // 存储已确定的文本
    /**
     * Replaced as a whole on each updateTemporaryText call and reset to "" on commit or clear; it
     * must not be null because updateDisplay calls length() on it.
     */
    private CharSequence mTempText = "";                                           // ASR实时识别的文本
    /**
     * Bound to the main looper and used only by scrollToBottom to delay and debounce its scroll
     * task.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());  // 预分配主线程Handler
    /**
     * Lets the layout listener call updateDisplay once, on the first layout pass only.
     */
    private boolean mIsFirstCreate = true; // 标记是否首次创建

    // 滚动相关变量
    private Runnable mScrollRunnable;

    // 颜色配置
    private int mNormalColor;
    /**
     * Applied only as a span over the temporary segment; the normal colour is the view's base text
     * colour.
     */
    private int mHighlightColor;

    /**
     * 默认构造方法
     */
    public SegmentTextView(Context context) {
        this(context, null);
    }

    /**
     * 支持XML属性配置的构造方法
     */
    public SegmentTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 支持主题定义的构造方法
     */
    public SegmentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 初始化颜色配置
        initColors(context, attrs);
        // Must run after initColors, because it reads mNormalColor, which initColors sets.
        initViewStyle();

        // 如果有预设文本，添加到最终文本
        CharSequence currentText = getText();
        // Text given in XML is moved into mFinalText and the view is emptied; it shows again when
        // the first layout pass calls updateDisplay.
        if (currentText != null && currentText.length() > 0) {
            mFinalText.append(currentText);
            // 清空当前文本，避免直接显示导致的布局问题
            super.setText("");
        }
        // 注册全局布局监听，确保首次创建时也能正确滚动到底部
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Rebuilds the display from mFinalText on the first layout only; clearing the flag
                // stops later layout passes from resetting the text.
                if (mIsFirstCreate) {
                    updateDisplay();
                    mIsFirstCreate = false;
                }

                int currentHeight = getHeight();
                int currentWidth = getWidth();

                // Rescrolls only when the size has changed; for example, going from 0x0 to
                // 1080x300 on first layout calls scrollToBottom once.
                if (mLastHeight != currentHeight || mLastWidth != currentWidth) {
                    mLastHeight = getHeight();
                    mLastWidth = getWidth();
                    scrollToBottom();
                }
            }
        });
    }

    /**
     * 自动滚动到底部，适用于内容增加后自动显示最新内容
     */
    private void autoScroll() {
        post(() -> {
            // 获取文本布局信息
            Layout layout = getLayout();
            int lineCount = getLineCount();

            // 获取文本总高度（包括所有行）
            int textHeight = layout.getLineTop(lineCount);

            // 计算需要滚动的距离（文本超出可视区域的部分）
            int scrollAmount = textHeight - getHeight();

            // Runs after a post so that the layout exists; for example, text 500, view 300 and
            // bottom padding 10 give scrollTo(0, 210).
            if (scrollAmount > 0) {
                scrollTo(0, scrollAmount + getPaddingBottom()); // 自动滚动到底部
            }
        });
    }

    private void initColors(Context context, AttributeSet attrs) {
        // The attributes are read into fields and the TypedArray is recycled right after, so it
        // must not be used past that point.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SegmentTextView);
        mNormalColor = ta.getColor(R.styleable.SegmentTextView_normalColor, DEFAULT_NORMAL_COLOR);
        mHighlightColor = ta.getColor(R.styleable.SegmentTextView_highlightColor, DEFAULT_HIGHLIGHT_COLOR);
        ta.recycle();
    }

    private void initViewStyle() {
        // Base colour for all text; the temporary segment overrides it with its own span.
        setTextColor(mNormalColor);
        // 设置行间距(lineSpacingExtra) - 额外增加6px
        // 设置行间距(lineSpacingMultiplier) - 1.2表示行高为正常的1.2倍
        setLineSpacing(6f, 1.2f);
    }

    /**
     * 实际执行滚动到底部的方法
     */
    private void scrollToBottomReal() {
        // 检查条件是否满足
        if (!isAttachedToWindow() || getLayout() == null || getLineCount() == 0) {
            // Skips the scroll before layout or when there is no text, so getLayout() below is not
            // null.
            return;
        }

        // 获取文本内容的总高度（包括所有文字）
        int textHeight = getLayout().getHeight();
        // 内容高度即文本布局高度（内边距已从可视高度中扣除）
        int contentHeight = textHeight;
        // 获取TextView的可用高度（总高度减去内边距）
        int visibleHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // 当内容高度超过可视高度时，执行平滑滚动
        if (contentHeight > visibleHeight) {
            // Example: padding 10 and 10, layout height 500 and view height 300 give visible 280,
            // content 500 and a scroll of 220.
            int scrollAmount = contentHeight - visibleHeight;
            smoothScrollTo(0, scrollAmount);
        }
    }

    /**
     * Animates scrollY from its current value to targetY over 300 ms; because the field is shared,
     * a new call cancels a running animation so that two animators never drive scrollTo at once.
     */
    private void smoothScrollTo(int x, int targetY) {
        // 取消之前的动画
        if (mScrollAnimator != null && mScrollAnimator.isRunning()) {
            mScrollAnimator.cancel();
        }

        // Starts from the current scrollY, so a cancelled animation continues from where it
        // stopped rather than jumping.
        mScrollAnimator = ValueAnimator.ofInt(getScrollY(), targetY);
        mScrollAnimator.addUpdateListener(animation -> {
            int y = (Integer) animation.getAnimatedValue();
            scrollTo(x, y);
        });
        mScrollAnimator.setDuration(300);
        mScrollAnimator.start();
    }

    /**
     * Builds a new builder on each call, so an old highlight span never remains on text that has
     * since been committed.
     */
    private void updateDisplay() {
        // 合并最终文本与临时文本
        SpannableStringBuilder displayText = new SpannableStringBuilder()
                .append(mFinalText)
                .append(mTempText);

        // 设置临时文本高亮
        if (mTempText.length() > 0) {
            // For example, final text "Hello " (6 chars) and temporary text "wor" (3 chars) give a
            // span over [6, 9).
            int tempTextStart = mFinalText.length();
            int tempTextEnd = tempTextStart + mTempText.length();
            displayText.setSpan(
                    new ForegroundColorSpan(mHighlightColor),
                    tempTextStart,
                    tempTextEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // 更新TextView显示内容
        setText(displayText);
        // 确保新文本完全渲染后再滚动
        post(() -> getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first so that it fires only once per update; posting
                // the registration lets the pre-draw run after the layout for the new text.
                getViewTreeObserver().removeOnPreDrawListener(this);
                // 使用实际的滚动方法
                scrollToBottomReal();
                // Returning true lets the current frame draw as normal.
                return true;
            }
        }));
    }

    /**
     * 添加确定性文本（识别结果）
     * 会将临时文本转为最终文本，并清空临时文本
     */
    public void addFinalText(CharSequence text) {
        // Clears the temporary text first, so the committed text replaces the live segment instead
        // of following it.
        mTempText = ""; // 清空临时文本
        mFinalText.append(text); // 添加到最终文本
        updateDisplay(); // 更新显示
    }

    /**
     * 清空所有文本并滚动回顶部
     */
    public void clearAll() {
        // Empties both buffers and animates scrollY back to 0.
        mFinalText.clear();
        mTempText = "";
        setText("");
        smoothScrollTo(0, 0);
    }

    /**
     * 滚动到底部，可在文本更新后调用
     * 优化滚动逻辑，确保在文本更新后能够正确滚动到底部
     */
    public void scrollToBottom() {
        // 检查是否附加到窗口，避免无效调用
        if (!isAttachedToWindow()) {
            // A detached view schedules nothing.
            return;
        }

        // 取消之前可能存在的滚动任务
        mHandler.removeCallbacks(mScrollRunnable);

        // 创建新的滚动任务
        mScrollRunnable = new Runnable() {
            // Runs 50 ms later on the main looper; it checks attachment and layout again because
            // either can change during the delay.
            @Override
            public void run() {
                // 再次检查文本布局是否已准备好
                if (!isAttachedToWindow() || getLayout() == null || getLineCount() == 0) {
                    return;
                }

                // 获取文本内容的总高度（包括所有文字）
                int textHeight = getLayout().getLineTop(getLineCount());
                // 内容高度即文本布局高度（内边距已从可视高度中扣除）
                int contentHeight = textHeight;
                // 获取TextView的可用高度（总高度减去内边距）
                int visibleHeight = getHeight() - getPaddingTop() - getPaddingBottom();

                // 当内容高度超过可视高度时，执行平滑滚动
                if (contentHeight > visibleHeight) {
                    // Example: content 500 and visible 280 give a target of 220; the view already
                    // at 216 or more does not scroll.
                    int scrollAmount = contentHeight - visibleHeight;
                    // 仅当当前位置小于目标位置时才滚动
                    if (getScrollY() < scrollAmount - 5) { // 留5px余量，避免轻微偏差不滚动
                        smoothScrollTo(0, scrollAmount);
                    }
                }
            }
        };

        // Because any earlier task was removed above, several calls within 50 ms collapse into one
        // scroll.
        mHandler.postDelayed(mScrollRunnable, 50);
    }

    /**
     * 设置颜色配置
     */
    public void setColorConfig(int normalColor, int highlightColor) {
        // Rebuilds the display so that an existing temporary segment picks up the new highlight
        // colour right away.
        this.mNormalColor = normalColor;
        this.mHighlightColor = highlightColor;
        setTextColor(mNormalColor);
        updateDisplay();
    }

    /**
     * 设置文本高亮颜色
     */
    @Override
    public void setHighlightColor(int colorInt) {
        // Overrides TextView's setter without calling super, so only the segment colour changes;
        // it takes effect on the next updateDisplay.
        this.mHighlightColor = colorInt;
    }

    /**
     * 设置文本正常颜色
     */
    public void setNormalColor(int colorInt) {
        // Takes effect at once, since normal text carries no span of its own.
        this.mNormalColor = colorInt;
        setTextColor(mNormalColor);
    }

    /**
     * Shared by every call to smoothScrollTo; it stays null until the first scroll.
     */
    private ValueAnimator mScrollAnimator;

    /**
     * 更新临时文本（实时识别结果）
     * 临时文本会显示在最终文本后面，并设置高亮颜色
     */
    public void updateTemporaryText(CharSequence tempText) {
        // The new value fully replaces the previous temporary text; a null value fails in
        // updateDisplay.
        this.mTempText = tempText;
        updateDisplay();
    }
}
