// Stand-in for Android Auto Image Slider (com.smarteist.autoimageslider), which Maven Central does not serve:
// a ViewPager whose pages come from a SliderViewAdapter and that moves to the next page every few seconds.
package com.smarteist.autoimageslider

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Each page instantiation creates and binds a new holder, and the holder itself is the page key.
 * startAutoCycle clears any pending cycle first, so repeated calls keep one timer, which wraps
 * from the last page to page 0.
 */
abstract class SliderViewAdapter<VH : SliderViewAdapter.ViewHolder> : PagerAdapter() {

    abstract fun onCreateViewHolder(parent: ViewGroup): VH

    abstract fun onBindViewHolder(viewHolder: VH, position: Int)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val holder = onCreateViewHolder(container)
        onBindViewHolder(holder, position)
        container.addView(holder.itemView)
        return holder
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView((item as ViewHolder).itemView)
    }

    override fun isViewFromObject(view: View, item: Any) = (item as ViewHolder).itemView === view

    open class ViewHolder(val itemView: View)
}

class SliderView(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    private val cycle = object : Runnable {
        override fun run() {
            val count = adapter?.count ?: 0
            if (count > 0) currentItem = (currentItem + 1) % count
            postDelayed(this, CYCLE_MILLIS)
        }
    }

    fun setSliderAdapter(adapter: SliderViewAdapter<*>) {
        this.adapter = adapter
    }

    fun startAutoCycle() {
        removeCallbacks(cycle)
        postDelayed(cycle, CYCLE_MILLIS)
    }

    companion object {
        private const val CYCLE_MILLIS = 4000L
    }
}
