package com.evnevia.radiofmhorizonte

import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.google.firebase.firestore.FirebaseFirestore
import com.evnevia.radiofmhorizonte.const_.Aplicacion

class SplashActivity : AppCompatActivity() {

    private lateinit var db: FirebaseFirestore
    private var count: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        db = FirebaseFirestore.getInstance()

        // The splash image is shown only when this document has a non-null "url"; a missing field
        // or a failed read skips straight to the version check. A successful read that returns
        // after the activity is destroyed does nothing.
        db.collection("app").document(Aplicacion.ID_DE_USUARIO)
            .collection("app").document("simgbg").get().addOnSuccessListener {
                if (lifecycle.currentState == Lifecycle.State.DESTROYED) return@addOnSuccessListener
                val url = it.data?.get("url") as String?
                if (url == null) {
                    startDirectly()
                } else {
                    Glide.with(this).load(url).into(findViewById<ImageView>(R.id.image))
                    // The image stays on screen for four seconds before the version check runs.
                    startCount()
                }

            }.addOnFailureListener {
                startDirectly()
            }
    }

    private fun startCount(){
        // Sleeping on a background thread keeps the UI thread free, and navigation is posted back
        // to the UI thread. onDestroy interrupts the sleep, and then nothing follows.
        count = Thread {
            try {
                Thread.sleep(4000)
                runOnUiThread{
                    startDirectly()
                }
            } catch (e: InterruptedException) {
            }
        }
        count!!.start()
    }

    override fun onDestroy() {
        count?.interrupt()
        super.onDestroy()
    }

    private fun startDirectly(){
        db.collection("app").document(Aplicacion.ID_DE_USUARIO)
            .collection("app").document("profile").get().addOnSuccessListener {
                val version = it.data?.get("appversion") as Long?
                val url = it.data?.get("playstore") as String?

                if (version != null && version.toInt() > 8){
                    if (url == null){
                        startHome()
                    }else{
                        val intent = Intent(this, UpdateDetected::class.java)
                        intent.putExtra("playstore", url)
                        startActivity(intent)
                        finish()
                    }
                }else {
                    startHome()
                }

            }.addOnFailureListener {
                startHome()
            }
    }

    /**
     * finish() takes the splash off the back stack, so Back does not return to it.
     */
    private fun startHome(){
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }
}
