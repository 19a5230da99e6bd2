/*
 * Ad prompt view with a phone icon on a 90 dp background and a hint text centered below it, asking
 * the user to twist the device or tap. Gyroscope events go to a ShakeSensorListener, whose onShake
 * invokes callback. Nothing runs until start(). After that, sensor registration and a looping
 * Y-axis flip of the icon run only while the view is attached and visible. Detach, hide or loss of
 * window focus stops both, and regaining focus or showing again resumes them. The started and
 * rotating flags gate startIfReady so its work runs once per visible period.
 */
package com.sy.adsdk.ui.view

import android.animation.ObjectAnimator
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.sy.adsdk.R
import com.sy.adsdk.core.AppLog
import com.sy.adsdk.core.Dimens
import com.sy.adsdk.core.ShakeSensorListener
import com.sy.adsdk.core.TextStyler

class AdTwistView : RelativeLayout, KeepView {

    private lateinit var iconContainer: RelativeLayout
    private lateinit var phoneIcon: ImageView
    private lateinit var hintText: TextView
    private var rotateAnimator: ObjectAnimator? = null
    private var sensorListener: ShakeSensorListener? = null
    /**
     * Invoked on every shake the listener reports; while null, shakes are ignored.
     */
    var callback: (() -> Unit)? = null

    /**
     * Set only by start(); before that, attach, visibility and focus events never register the
     * sensor or animate.
     */
    private var started = false
    /**
     * Set when startIfReady has done its work; only onVisibilityChanged clears it, on hide.
     */
    private var rotating = false

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // 创建容器
        iconContainer = RelativeLayout(context)
        // A generated id is needed so hintText can be placed BELOW this container.
        iconContainer.id = View.generateViewId()
        iconContainer.setBackgroundResource(R.mipmap.syad_icon_shake_bottom)
        val dimens = Dimens.instance
        val layoutParams = LayoutParams(
            dimens.dp(90),
            dimens.dp(90)
        )
        layoutParams.addRule(CENTER_HORIZONTAL, TRUE)
        addView(iconContainer, layoutParams)

        // 创建手机图标
        phoneIcon = ImageView(context)
        phoneIcon.setImageResource(R.mipmap.syad_icon_rotate_phone)
        val phoneParams =
            LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        phoneParams.addRule(CENTER_IN_PARENT, TRUE)
        iconContainer.addView(phoneIcon, phoneParams)

        // 创建文字
        hintText = TextView(context)
        hintText.setTextColor(resources.getColor(R.color.syad_color_white))
        hintText.setShadowLayer(3f, 2f, 2f, resources.getColor(R.color.syad_color_gray))
        hintText.textSize = 16f
        hintText.gravity = Gravity.CENTER
        val textParams =
            LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textParams.addRule(CENTER_HORIZONTAL, TRUE)
        textParams.topMargin = dimens.dp(10)
        textParams.addRule(BELOW, iconContainer.id)
        addView(hintText, textParams)

        // The listener is built once here, but the gyroscope is only registered later, through
        // startIfReady or a focus gain.
        initListener()
    }

    private fun initListener() {
        val sensorListener = ShakeSensorListener(context)
        // The lambda reads callback at shake time, so a callback assigned after construction still
        // receives shakes.
        sensorListener.onShake = {
            callback?.invoke()
        }
        this.sensorListener = sensorListener
    }

    // 注册陀螺仪监听
    private fun registerSensor() {
        val listener = sensorListener ?: return
        // With no sensor manager on the listener, registration is skipped silently and the view
        // only animates.
        val sensorManager = listener.sensorManager ?: return
        sensorManager.registerListener(
            listener,
            sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
            SensorManager.SENSOR_DELAY_GAME
        )
    }

    // 注销陀螺仪监听
    private fun unregisterSensor() {
        val listener = sensorListener ?: return
        val sensorManager = listener.sensorManager ?: return
        sensorManager.unregisterListener(listener)
    }

    private fun startRotation() {
        val animator = rotateAnimator
        // A running animator is kept, so repeated calls add no second one. A cancelled one is
        // replaced by a new animator.
        if (animator != null && animator.isRunning) return
        // 创建旋转动画
        val rotateAnimator = ObjectAnimator.ofFloat(phoneIcon, View.ROTATION_Y, 0f, 180f, 0f)
        rotateAnimator.interpolator = LinearInterpolator()
        rotateAnimator.repeatCount = ObjectAnimator.INFINITE
        rotateAnimator.duration = 1500 // 1.5秒一个周期
        rotateAnimator.start()
        this.rotateAnimator = rotateAnimator
    }

    // 已调用start且视图已附加并可见时，才开始监听和动画
    private fun startIfReady() {
        // Once rotating is set, later resumes come only through onWindowFocusChanged, until a hide
        // clears it.
        if (!started || rotating) return
        // If not yet attached or visible, rotating stays false so onAttachedToWindow or a later
        // show can retry.
        if (isAttachedToWindow && visibility == View.VISIBLE) {
            registerSensor()
            startRotation()
            rotating = true
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startIfReady()
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only stops work; started and rotating keep their values across detach.
        rotateAnimator?.cancel()
        unregisterSensor()
    }

    /**
     * visibility may belong to an ancestor (changedView), while startIfReady checks this view's
     * own visibility.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Hiding this view or an ancestor stops the animation and the gyroscope until it shows.
        if (visibility != View.VISIBLE) {
            rotateAnimator?.cancel()
            unregisterSensor()
            rotating = false
        } else {
            startIfReady()
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Focus changes before start() are ignored; a hidden view stays stopped.
        if (!started) return
        // Uses this view's own visibility, so focus regained while hidden keeps everything
        // stopped.
        if (hasWindowFocus && visibility == View.VISIBLE) {
            registerSensor()
            startRotation()
        } else {
            rotateAnimator?.cancel()
            unregisterSensor()
        }
    }

    /**
     * Edits the container's existing params in place; width and height are in pixels, not dp.
     */
    fun setIconSize(width: Int, height: Int) {
        val layoutParams = iconContainer.layoutParams
        layoutParams.width = width
        layoutParams.height = height
    }

    fun setTextColor(color: Int) {
        hintText.setTextColor(color)
    }

    /**
     * Safe to call before attach; the work is then deferred to onAttachedToWindow.
     */
    fun start() {
        AppLog.debugLog.log("twist start isAttachedToWindow=$isAttachedToWindow")
        started = true
        startIfReady()
    }

    fun setData(download: Boolean) {
        // The download flag picks one of two hint texts, which differ only in their second line.
        val text = if (download) {
             "扭动或点击\n下载第三方应用"
        } else {
             "扭动或点击\n跳转第三方应用/详情页"
        }
        // Sets the chosen text with styling from the shared TextStyler, replacing any earlier
        // hint.
        TextStyler.instance.style(hintText, text, 17, 0, 13, 0, 40)
    }

}
