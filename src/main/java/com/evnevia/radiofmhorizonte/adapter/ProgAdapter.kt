/*
 * Shows a list of programme entries, each row giving its schedule and description text. Assigning
 * data replaces the whole list and redraws every row.
 */
package com.evnevia.radiofmhorizonte.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evnevia.radiofmhorizonte.R
import com.evnevia.radiofmhorizonte.model.Prog

class ProgAdapter: RecyclerView.Adapter<ProgAdapter.ViewHolder>()  {

    var data: List<Prog> = listOf()
        set(value) {
            field = value
            // No diff is computed, so any assignment, even of the same list, rebinds all rows.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_prog,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.horario.text = data[position].horario
        holder.desc.text = data[position].descripcion
    }

    /**
     * Finds the two text views once per inflated row, so binding only has to set their text.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val horario: TextView = view.findViewById(R.id.horario)
        val desc: TextView = view.findViewById(R.id.descripcion)
    }
}
