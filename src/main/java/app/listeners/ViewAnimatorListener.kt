/*
 * Updates a SosButton from an animator: kind 0 drives currentRadius, any other kind drives
 * startAngle, then redraws.
 */
package app.listeners

import android.animation.ValueAnimator

class ViewAnimatorListener(private val view: SosButton, private val kind: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (kind) {
            0 -> {
                // The animator must produce Float values, or this cast throws.
                view.currentRadius = (animator.animatedValue as Float).toFloat()
                view.invalidate()
            }
            else -> {
                view.startAngle = (animator.animatedValue as Float).toFloat()
                view.invalidate()
            }
        }
    }
}
