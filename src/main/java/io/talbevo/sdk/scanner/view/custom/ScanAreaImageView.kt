/*
 * Draws a scanning frame over the image: a translucent dark overlay, a rectangular window cleared
 * out of it, a white outline of that window and four corner brackets just outside it.
 * onSizeChanged computes the window and bracket path from the view size, resource dimensions and a
 * left cutout inset, and onDraw only paints what that call stored.
 */
package io.talbevo.sdk.scanner.view.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import io.talbevo.sdk.R

internal class ScanAreaImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    private val overlayPaint: Paint
    private val clearPaint: Paint
    private val borderPaint: Paint

    /**
     * Null until the first onSizeChanged; while null, onDraw shows only the image.
     */
    private var scanArea: RectF? = null
    private lateinit var borderPath: Path
    private var scanTop = 0f
    private var scanBottom = 0f
    private var scanLeft = 0f
    private var scanRight = 0f
    /**
     * Left cutout width in pixels. It stays 0 below Android P or until a positive left inset is
     * reported.
     */
    private var cutoutInset = 0

    init {

        // The CLEAR paint below acts on this view's own layer, so the window erases the overlay
        // and the image within this view.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        this.overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        this.overlayPaint.color = Color.parseColor("#60000000")
        this.overlayPaint.style = Paint.Style.FILL

        this.clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        this.clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

        this.borderPaint = Paint()
        this.borderPaint.color = Color.WHITE
        this.borderPaint.style = Paint.Style.STROKE
        this.borderPaint.strokeWidth = resources.getDimension(R.dimen.uq_stroke_xsmall)
        this.borderPaint.strokeJoin = Paint.Join.ROUND
        this.borderPaint.isDither = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setOnApplyWindowInsetsListener { view, insets ->
                val cutout = insets.displayCutout // Get the display cutout
                val leftInset = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    cutout?.waterfallInsets?.left ?: 0
                } else {
                    @Suppress("DEPRECATION")
                    cutout?.safeInsetLeft ?: 0
                }

                // Only a positive inset is stored, so a later zero never resets it. The value
                // enters the geometry only when onSizeChanged runs again, because invalidate
                // redraws the stored rectangle.
                if (leftInset > 0) {
                    cutoutInset = leftInset
                    invalidate() // Redraw the view with the new cutout inset
                }
                insets // Return insets unchanged
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // borderPath is set in the same onSizeChanged call as scanArea, so it is initialised here.
        // The order is overlay, then the cleared window, then the outline and brackets on top.
        scanArea?.let {
            canvas.drawPaint(this.overlayPaint)
            canvas.drawRect(it, this.clearPaint)
            canvas.drawRect(it, this.borderPaint)
            canvas.drawPath(borderPath, this.borderPaint)
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        // The window height is two thirds of the width left after both insets, centred vertically.
        // For width 1080, height 1920 and no inset it is 720, with top 600 and bottom 1320.
        val scanAreaSize = (width - (2 * cutoutInset)) * 4 / 6f
        val padding = resources.getDimension(R.dimen.uq_spacing_small)

        scanTop = (height - scanAreaSize) / 2
        // The horizontal extent does not depend on scanAreaSize. It is a margin plus the inset on
        // the left, mirrored on the right.
        scanLeft = resources.getDimension(R.dimen.uq_spacing_xlarge) + cutoutInset
        scanRight = width - scanLeft
        scanBottom = (height + scanAreaSize) / 2

        scanArea = RectF(
            scanLeft,
            scanTop,
            scanRight,
            scanBottom
        )

        borderPath = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            // Each corner has two arms pushed out by padding: a vertical arm of uq_spacing_large
            // and a horizontal arm of uq_spacing_xxlarge. The moveTo calls keep the corners
            // unconnected.
            setLastPoint(
                scanLeft - padding,
                scanTop + resources.getDimension(R.dimen.uq_spacing_large) - padding
            )
            lineTo(scanLeft - padding, scanTop - padding)
            lineTo(scanLeft + resources.getDimension(R.dimen.uq_spacing_xxlarge) - padding, scanTop - padding)
            
            moveTo(
                scanRight - resources.getDimension(R.dimen.uq_spacing_xxlarge) + padding,
                scanTop - padding
            )
            lineTo(scanRight + padding, scanTop - padding)
            lineTo(scanRight + padding, scanTop + resources.getDimension(R.dimen.uq_spacing_large) - padding)

            moveTo(
                scanRight + padding,
                scanBottom - resources.getDimension(R.dimen.uq_spacing_large) + padding
            )
            lineTo(scanRight + padding, scanBottom + padding)
            lineTo(scanRight - resources.getDimension(R.dimen.uq_spacing_xxlarge) + padding, scanBottom + padding)

            moveTo(
                scanLeft - padding,
                scanBottom - resources.getDimension(R.dimen.uq_spacing_large) + padding
            )
            lineTo(scanLeft - padding, scanBottom + padding)
            lineTo(scanLeft + resources.getDimension(R.dimen.uq_spacing_xxlarge) - padding, scanBottom + padding)
        }

        super.onSizeChanged(width, height, oldWidth, oldHeight)
    }

}
