/*
 * Shows a list of Prog entries read once from Firestore, from the "programas" subcollection of the
 * app's document, newest first by timestamp. onCreate takes the Firestore instance, and
 * onViewCreated wires a ProgAdapter into the RecyclerView before calling load, so db and adapter
 * are both set by the time load runs. load turns each returned document into a Prog and hands the
 * whole list to the adapter at once. On failure it shows a toast, and after either outcome it
 * hides the progress bar.
 */
package com.evnevia.radiofmhorizonte.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.evnevia.radiofmhorizonte.R
import com.evnevia.radiofmhorizonte.adapter.ProgAdapter
import com.evnevia.radiofmhorizonte.const_.Aplicacion
import com.evnevia.radiofmhorizonte.model.Prog

class FragmentProgramacion : Fragment() {
    private lateinit var db: FirebaseFirestore
    private lateinit var adapter: ProgAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = FirebaseFirestore.getInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_programacion, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<RecyclerView>(R.id.list).setHasFixedSize(true)
        adapter = ProgAdapter()
        this.view!!.findViewById<RecyclerView>(R.id.list).adapter = adapter
        load()
    }

    private fun load() {
        db.collection("programas").document(Aplicacion.ID_DE_USUARIO)
                .collection("programas")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener {
                    val lista = mutableListOf<Prog>()
                    for (d in it.documents) {
                        // Missing horario or descripcion fields become empty strings through
                        // Prog's default values.
                        lista.add(d.toObject(Prog::class.java)!!)
                    }
                    adapter.data = lista
                }.addOnFailureListener {
                    // The callback may fire after the fragment detaches or its view is destroyed;
                    // then there is nothing to show.
                    activity?.let { Toast.makeText(it, R.string.msg_sww, Toast.LENGTH_LONG).show() }
                }.addOnCompleteListener {
                    // Runs after success or failure; the safe calls skip hiding when the view is
                    // already gone.
                    view?.findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
                }
    }
}
