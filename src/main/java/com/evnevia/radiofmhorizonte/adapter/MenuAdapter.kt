/*
 * Fills a list with social links: the first entry becomes a header image loaded from its value,
 * and every later entry becomes a row with an icon and a name. Recycled views are handed back by
 * type, so a header view is never filled with item fields.
 */
package com.evnevia.radiofmhorizonte.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evnevia.radiofmhorizonte.R
import com.evnevia.radiofmhorizonte.model.SocialLink

/**
 * The -1 resource is never inflated, because getView always builds its own views.
 */
class MenuAdapter(
    context: Context,
    private val socialLinks: List<SocialLink>
): ArrayAdapter<SocialLink>(
    context,
    -1,
    socialLinks
) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var v = convertView
        // A new view is inflated only when none is recycled, and position decides which layout it
        // gets.
        if (v == null) {
            v = LayoutInflater.from(context)
                .inflate(
                    if (position == 0) R.layout.menu_header
                    else
                        R.layout.menu_item,
                    parent,
                    false
                )
        }

        if (position == 0) {
            // Position 0 must have a non-null value, since it is forced. A failed load shows the
            // placeholder logo instead.
            Glide.with(v!!.findViewById<ImageView>(R.id.imgHeader).context).load(socialLinks[position].value!!)
                .apply(RequestOptions().error(R.drawable.img_logo_placeholder))
                .into(v.findViewById<ImageView>(R.id.imgHeader))
        }else{
            v!!.findViewById<ImageView>(R.id.icon).setImageResource(socialLinks[position].icon)
            v.findViewById<TextView>(R.id.name).setText(socialLinks[position].name)
        }

        return v
    }

    /**
     * The header and the items have their own layouts, so a recycled view is only reused for a
     * position of its own type.
     */
    override fun getViewTypeCount(): Int = 2

    /**
     * The result must stay below getViewTypeCount: position 0 gives 0, and any other position
     * gives 1.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

}
