/*
 * Lets an activity draw behind its status and navigation bars, and pushes a view's content down by
 * the top system inset. setFullScreen clears the translucent window flags for the chosen bars,
 * then sets layout-behind system UI flags and the bar colors. applyInsetsTop stores the view's
 * first paddingTop and topMargin in a ViewState kept as a view tag. It then installs an insets
 * listener that adds the top inset to those stored values, and asks for insets once the view is
 * attached. Because the base values are captured only once, repeated inset passes do not stack the
 * offset.
 */
package com.github.rennelio.tool.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.core.view.ViewCompat
import com.github.rennelio.tool.R

class FullScreenHelper private constructor() {

    companion object {
        fun setFullScreen(
            activity: Activity,
            tintStatusBar: Boolean,
            tintNavigationBar: Boolean,
            statusBarColor: Int = Color.TRANSPARENT,
            navigationBarColor: Int = Color.TRANSPARENT,
            lightStatusBar: Boolean = false,
        ) {
            // Returning early when neither bar is chosen leaves the window flags and system UI
            // visibility untouched.
            if (!tintStatusBar && !tintNavigationBar) {
                return
            }
            // Passing false clears the translucent flags for the chosen bars before the solid bar
            // colors are set next.
            setTranslucentKitKat(activity, tintStatusBar, tintNavigationBar, false)
            setTranslucentLollipop(
                activity,
                tintStatusBar,
                tintNavigationBar,
                statusBarColor,
                navigationBarColor,
                lightStatusBar,
            )
        }

        /**
         * Builds a mask of the translucent flags for the chosen bars, then sets it when on is true
         * or clears it otherwise; flags for bars that were not chosen keep their old state.
         */
        private fun setTranslucentKitKat(
            activity: Activity,
            tintStatusBar: Boolean,
            tintNavigationBar: Boolean,
            on: Boolean,
        ) {
            val win = activity.window
            val winParams = win.attributes
            var bits = 0
            if (tintStatusBar) {
                bits = bits or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            }

            if (tintNavigationBar) {
                bits = bits or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            }

            if (on) {
                winParams.flags = winParams.flags or bits
            } else {
                winParams.flags = winParams.flags and bits.inv()
            }
            // The changed flags only take effect once the attributes are assigned back to the
            // window.
            win.attributes = winParams
        }

        /**
         * 需注意的是[lightStatusBar]，需搭配背景色的深浅来调整，
         */
        private fun setTranslucentLollipop(
            activity: Activity,
            tintStatusBar: Boolean,
            tintNavigationBar: Boolean,
            statusBarColor: Int,
            navigationBarColor: Int,
            lightStatusBar: Boolean,
        ) {
            val window: Window = activity.window
            var option: Int = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            if (tintStatusBar) {
                option = option or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                if (lightStatusBar) {
                    option = option or
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
                window.statusBarColor = statusBarColor
            }
            if (tintNavigationBar) {
                option = option or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                window.navigationBarColor = navigationBarColor
            }
            // This assigns rather than ors, so it replaces any earlier decor view flags; tinting
            // only a light status bar gives LAYOUT_STABLE, LAYOUT_FULLSCREEN and LIGHT_STATUS_BAR.
            window.decorView.systemUiVisibility = option
            // The colors set above are only drawn by the window when this flag is present.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }

        /**
         * Int.MIN_VALUE marks a height that has not yet been read; once read, the value is shared
         * by every later call.
         */
        private var sStatusBarHeight = Int.MIN_VALUE

        private fun getStatusBarHeight(context: Context): Int {
            if (sStatusBarHeight == Int.MIN_VALUE) {
                sStatusBarHeight = DisplayUtil.getStatusBarHeight(context)
            }
            return sStatusBarHeight
        }

        /**
         * @param paddingOrMargin true则是在paddingTop上追加状态栏高度，否则在marginTop上追加状态栏高度
         */
        fun applyInsetsTop(view: View, paddingOrMargin: Boolean = true) {
            // Reusing the tagged ViewState keeps the first-seen padding and margin, so with
            // paddingTop 8 and an inset of 24 each pass gives 32, not 56 on the second pass.
            val state = (view.getTag(R.id.rennelio_tool_insets_apply_info) as ViewState?) ?: ViewState(
                view
            ).apply {
                view.setTag(R.id.rennelio_tool_insets_apply_info, this)
            }
            // Replaces any insets listener already on the view and returns the insets unchanged.
            ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
                if (paddingOrMargin) {
                    applyPaddingTop(view, state.paddingTop, insets.systemWindowInsetTop)
                } else {
                    applyMarginTop(view, state.marginTop, insets.systemWindowInsetTop)
                }
                return@setOnApplyWindowInsetsListener insets
            }
            // The listener only runs when insets are dispatched, so a dispatch is requested here.
            requestApplyInsetsWhenAttached(view)
        }

        /**
         * A detached view is asked for insets on its first attach; the attach listener removes
         * itself so it runs only once.
         */
        private fun requestApplyInsetsWhenAttached(view: View) {
            if (ViewCompat.isAttachedToWindow(view)) {
                ViewCompat.requestApplyInsets(view)
            } else {
                view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        v.removeOnAttachStateChangeListener(this)
                        ViewCompat.requestApplyInsets(v)
                    }

                    override fun onViewDetachedFromWindow(v: View) {
                    }
                })
            }
        }

        /**
         * @param initialPaddingTop initial paddingTop
         * @param extraValue usually the statusBarHeight
         */
        fun applyPaddingTop(view: View, initialPaddingTop: Int, extraValue: Int) {
            // With a fixed height of 56, paddingTop 0, initialPaddingTop 0 and extraValue 24, the
            // height becomes 80 and paddingTop becomes 24. A second call subtracts that 24 first,
            // so the height stays at 80.
            val layoutParams = view.layoutParams

            // 并不是所有的view都已经赋了值，比如在ScrollView中的子,有些情况下可以直接取height
            if (view.height > 0) {
                layoutParams.height = view.height
            }
            // 只负责处理具体高度，其它情况均不做处理
            if (layoutParams.height >= 0) {
                // Subtracting the current padding removes the offset added by an earlier call, and
                // clamping stops the height from going negative.
                layoutParams.height = (layoutParams.height - view.paddingTop).coerceAtLeast(0)
                layoutParams.height += initialPaddingTop + extraValue
            }
            view.setPadding(
                view.paddingLeft,
                initialPaddingTop + extraValue,
                view.paddingRight,
                view.paddingBottom,
            )
        }

        /**
         * @param initialMarginTop initial marginTop
         * @param extraValue usually the statusBarHeight
         */
        fun applyMarginTop(view: View, initialMarginTop: Int, extraValue: Int) {
            // Views whose layout params carry no margins are left unchanged; reassigning the
            // params makes the new margin take effect.
            val layoutParams = view.layoutParams
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.topMargin = initialMarginTop + extraValue
                view.layoutParams = layoutParams
            }
        }
    }

    /**
     * Holds the paddingTop and topMargin from the first applyInsetsTop call; marginTop stays 0
     * when the params have no margins.
     */
    private class ViewState(view: View) {
        val paddingTop: Int
        var marginTop: Int = 0

        init {
            paddingTop = view.paddingTop
            val layoutParams = view.layoutParams
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                marginTop = layoutParams.topMargin
            }
        }
    }
}
