/*
 * Collects a listener message (name, email and text), with an optional camera photo and voice
 * recording, and posts it to Firestore under messages/<Aplicacion.ID_DE_USUARIO>/messages. A
 * submit runs a chain of callbacks. onClick validates the form and uploads the photo to Firebase
 * Storage if one was taken, uploadRecord uploads the last recording if RecordManager names one,
 * and uploadData writes the document. Each step passes its download URL forward, so the order is
 * fixed. The steps share photo and the RecordManager's lastFileName and hasMedia, which are reset
 * only after a successful write.
 */
package com.evnevia.radiofmhorizonte.fragments

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.evnevia.radiofmhorizonte.MainActivity
import com.evnevia.radiofmhorizonte.R
import com.evnevia.radiofmhorizonte.const_.Aplicacion
import com.evnevia.radiofmhorizonte.services.RecordManager

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

class FragmentSendMessage : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach by casting the host, so a host that is not a MainActivity fails with a
     * ClassCastException there.
     */
    private lateinit var mainActivity: MainActivity
    /**
     * Alpha animation on the submit button. A new one is built on every onResume and cancelled in
     * onPause.
     */
    private var anim:ObjectAnimator? = null
    /**
     * Camera thumbnail from the last successful capture. When it is non-null, a photo upload runs
     * before the message is written.
     */
    private var photo: Bitmap?=null
    private lateinit var db: FirebaseFirestore
    private lateinit var storage: FirebaseStorage
    /**
     * Built in onCreate from mainActivity, which onAttach has already set. It is stopped and
     * released in onDestroy.
     */
    private lateinit var recordManager: RecordManager

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        mainActivity=context as MainActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db= FirebaseFirestore.getInstance()
        storage= FirebaseStorage.getInstance()
        recordManager = RecordManager(mainActivity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_send_message,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Submit is handled by this fragment's onClick. The image view and its button share
        // pickImage, and the mic and audio buttons share record.
        view.findViewById<Button>(R.id.submit).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.image).setOnClickListener{pickImage()}
        view.findViewById<ImageButton>(R.id.btnMic).setOnClickListener{record()}
        view.findViewById<Button>(R.id.formImagen).setOnClickListener{pickImage()}
        view.findViewById<Button>(R.id.formAudio).setOnClickListener{record()}
    }

    /**
     * Only the submit button is routed here, so v is not inspected.
     */
    override fun onClick(v: View?) {
        val name = view!!.findViewById<EditText>(R.id.name).text.toString().trim()
        val email = view!!.findViewById<EditText>(R.id.email).text.toString().trim()
        val msg = view!!.findViewById<EditText>(R.id.msg).text.toString().trim()

        // An empty email or message only turns that hint red with an error text. It does not
        // return, so the later checks still run and the empty field simply keeps the send from
        // starting.
        if (email.isEmpty()) {
            view!!.findViewById<EditText>(R.id.email).setHint(R.string.form_email_error)
            view!!.findViewById<EditText>(R.id.email).setHintTextColor(ContextCompat.getColor(mainActivity,android.R.color.holo_red_light))
        }
        if (msg.isEmpty()) {
            view!!.findViewById<EditText>(R.id.msg).setHint(R.string.form_msg_error)
            view!!.findViewById<EditText>(R.id.msg).setHintTextColor(ContextCompat.getColor(mainActivity,android.R.color.holo_red_light))
        }
        // A non-empty but malformed email stops here with a toast, before the progress indicator
        // is shown.
        if(email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(mainActivity, R.string.msg_type_correct_email, Toast.LENGTH_LONG).show()
            return
        }
        // The name may be empty; only the email and the message are required.
        if(email.isNotEmpty() && msg.isNotEmpty()){
            mainActivity.showProgress()
            if (photo==null) {//IMAGEN NULA
                uploadRecord(name,email,msg,null)
            } else {//IMAGEN NO NULA
                val storageRef = storage.reference
                // The photo is stored under messages/ and named by the current epoch milliseconds.
                val photoRef = storageRef.child("messages/" + System.currentTimeMillis() + ".jpg")
                view!!.findViewById<ImageView>(R.id.image).isDrawingCacheEnabled = true
                view!!.findViewById<ImageView>(R.id.image).buildDrawingCache()
                // The uploaded JPEG is taken from the ImageView's current drawable, not from photo.
                // photo only decides whether an image is sent at all.
                val bitmap = (view!!.findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap
                val baos = ByteArrayOutputStream()
                // Quality 100 is the highest JPEG quality, so the drawable's bitmap is compressed
                // with the least loss.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                val data = baos.toByteArray()
                val uploadTask = photoRef.putBytes(data)
                // Both the upload and the download-URL lookup must succeed before uploadRecord
                // runs. Either failure ends the send through onError, and no message is written.
                uploadTask.addOnSuccessListener {
                    photoRef.downloadUrl.addOnSuccessListener {
                            uri->
                        uploadRecord(name,email,msg,uri.toString())
                    }.addOnFailureListener {
                        onError()
                    }
                }.addOnFailureListener {
                    onError()
                }
            }
        }
    }

    /**
     * Ends a failed send by hiding the progress shown in onClick and showing the generic error
     * toast. The typed values stay in place for a retry.
     */
    fun onError(){
        mainActivity.hideProgress()
        Toast.makeText(mainActivity, R.string.msg_sww, Toast.LENGTH_LONG).show()
    }
    
    /**
     * Second step of the chain. With no recorded file name it goes straight to uploadData with no
     * record URL. Otherwise it uploads the file at lastFileUri to records/<lastFileName>.
     */
    fun uploadRecord(name: String, email: String, msg: String, imageUrl : String?){
        if(recordManager.lastFileName == null){
            uploadData(name,email,msg,imageUrl,null)
        }else{
            val storageRef = storage.reference
            val recordRef = storageRef.child("records/" + recordManager.lastFileName)
            recordRef.putFile(recordManager.lastFileUri).addOnSuccessListener {
                recordRef.downloadUrl.addOnSuccessListener {
                    uri->uploadData(name,email,msg,imageUrl,uri.toString())
                }.addOnFailureListener {
                    // An audio failure does not cancel the message. The message is still written
                    // without record-url, and a toast says the recording was not sent.
                    uploadData(name,email,msg,imageUrl,null)
                    Toast.makeText(mainActivity, R.string.msg_record_not_sent, Toast.LENGTH_LONG).show()
                }
            }.addOnFailureListener {
                uploadData(name,email,msg,imageUrl,null)
                Toast.makeText(mainActivity, R.string.msg_record_not_sent, Toast.LENGTH_LONG).show()
            }
        }
    }

    fun uploadData(name:String,email:String,msg: String,imageUrl: String?,recordUrl: String?){
        // The inputs stay locked from the moment the Firestore write starts. They are unlocked in
        // clearFields, or when the write fails.
        view!!.findViewById<EditText>(R.id.name).isEnabled = false
        view!!.findViewById<EditText>(R.id.email).isEnabled = false
        view!!.findViewById<EditText>(R.id.msg).isEnabled  = false
        val millis = System.currentTimeMillis()
        // Both formatters render the same millis: sdf uses the device time zone and sdf2 uses GMT.
        // On a device three hours behind GMT, dategmt shows an hour three higher than datelocal,
        // and it rolls into the next day after 21:00 local time.
        val sdf = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault())
        val sdf2 = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
        sdf2.timeZone = TimeZone.getTimeZone("GMT")
        val values =  HashMap<String,Any>()
        values["timestamp"]=millis
        values["datelocal"]=sdf.format(millis)
        values["dategmt"]=sdf2.format(millis)
        values["name"]=name
        values["email"]=email
        values["msg"]=msg
        // Each new document starts with read set to false.
        values["read"]=false
        // image-url and record-url are added only when earlier steps produced URLs, so the
        // document lacks those keys instead of holding nulls.
        if(imageUrl!=null){
            values["image-url"]=imageUrl
        }
        if(recordUrl!=null){
            values["record-url"]=recordUrl
        }
        // add creates a document with a generated id on each call, so submitting again creates a
        // second message.
        db.collection("messages")
            .document(Aplicacion.ID_DE_USUARIO)
            .collection("messages")
            .add(values)
            .addOnSuccessListener {
                clearFields()
                // Clearing lastFileName and photo means the next send starts without the previous
                // attachments. On failure they are kept, so a retry sends them again.
                recordManager.lastFileName=null
                photo=null
                mainActivity.hideProgress()
                Toast.makeText(mainActivity, R.string.msg_sent, Toast.LENGTH_LONG).show()
            }
            .addOnFailureListener {
                // These use ?., so a failure callback that arrives after the view is destroyed
                // skips re-enabling instead of throwing.
                view?.findViewById<EditText>(R.id.name)?.isEnabled = true
                view?.findViewById<EditText>(R.id.email)?.isEnabled = true
                view?.findViewById<EditText>(R.id.msg)?.isEnabled = true
                onError()
            }
    }

    /**
     * Restores the form after a successful write: it re-enables and empties the three inputs, puts
     * back the normal hints and hint colour, resets the mic background and clears hasMedia.
     */
    private fun clearFields(){
        view!!.findViewById<EditText>(R.id.name).isEnabled = true
        view!!.findViewById<EditText>(R.id.name).text.clear()
        view!!.findViewById<EditText>(R.id.email).setHint(R.string.form_email)
        view!!.findViewById<EditText>(R.id.email).setHintTextColor(Color.parseColor("#54ffffff"))
        view!!.findViewById<EditText>(R.id.email).isEnabled = true
        view!!.findViewById<EditText>(R.id.email).text.clear()
        view!!.findViewById<EditText>(R.id.msg).setHint(R.string.form_msg)
        view!!.findViewById<EditText>(R.id.msg).setHintTextColor(Color.parseColor("#54ffffff"))
        view!!.findViewById<EditText>(R.id.msg).isEnabled = true
        view!!.findViewById<EditText>(R.id.msg).text.clear()
        view!!.findViewById<RelativeLayout>(R.id.viewMic).setBackgroundResource(R.drawable.bg_white)
        recordManager.hasMedia =false
    }

    /**
     * Opens the camera only if some activity handles ACTION_IMAGE_CAPTURE, and otherwise shows the
     * generic error toast. The result returns to onActivityResult under RC_PICK_PHOTO.
     */
    private fun pickImage(){
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (cameraIntent.resolveActivity(mainActivity.packageManager) != null) {
            startActivityForResult(cameraIntent, RC_PICK_PHOTO)
        } else {
            Toast.makeText(mainActivity, R.string.msg_sww, Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled captures and other request codes leave photo and the preview unchanged.
        if (requestCode == RC_PICK_PHOTO && resultCode == Activity.RESULT_OK){
            // With no EXTRA_OUTPUT, the camera returns a small thumbnail bitmap in the "data"
            // extra. That bitmap becomes both photo and the preview that onClick later compresses.
            photo=data!!.extras!!.get("data") as Bitmap
            view!!.findViewById<ImageView>(R.id.image).setImageBitmap(photo)
            Toast.makeText(mainActivity, "Imagen seleccionada", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The submit button blinks only while the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        blinkButton()
    }

    /**
     * Leaving the screen stops any recording and resets the mic background, but hasMedia is not
     * changed here.
     */
    override fun onPause() {
        unblinkButton()
        view!!.findViewById<RelativeLayout>(R.id.viewMic).setBackgroundResource(R.drawable.bg_white)
        recordManager.stopRecording()
        super.onPause()
    }

    private fun blinkButton(){
        // Alpha goes from 1 to 0.55 in 350 ms and then back in reverse, so one full blink takes
        // 700 ms. It repeats until cancelled.
        anim= ObjectAnimator.ofFloat(view!!.findViewById<Button>(R.id.submit), "alpha", 1f, 0.55f)
        anim!!.interpolator= LinearInterpolator()
        anim!!.duration=350
        anim!!.repeatMode = ObjectAnimator.REVERSE
        anim!!.repeatCount = ObjectAnimator.INFINITE
        anim!!.start()
    }

    private fun unblinkButton(){
        anim?.cancel()
    }

    /**
     * Toggles on hasMedia. When it is true, recording stops and hasMedia is cleared. When it is
     * false, the recorder is prepared and a new recording starts.
     */
    private fun record() {
        if (recordManager.hasMedia) {
            recordManager.stopRecording()
            view!!.findViewById<RelativeLayout>(R.id.viewMic).setBackgroundResource(R.drawable.bg_white)
            recordManager.hasMedia = false
            Toast.makeText(mainActivity, R.string.msg_grabacion_finalizada, Toast.LENGTH_LONG).show()
        } else {
            recordManager.prepare()
            // If startRecording returns false, hasMedia stays false and the mic area turns red, so
            // the next tap tries to start again.
            if (recordManager.startRecording()) {
                view!!.findViewById<RelativeLayout>(R.id.viewMic).setBackgroundResource(R.drawable.bg_green)
                recordManager.hasMedia = true
                Toast.makeText(mainActivity, R.string.msg_record_started, Toast.LENGTH_LONG).show()
            } else {
                view!!.findViewById<RelativeLayout>(R.id.viewMic).setBackgroundResource(R.drawable.bg_red)
                Toast.makeText(mainActivity, R.string.msg_sww_permiss, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Stops and then releases the recorder when the fragment is destroyed. The fragment does not
     * use recordManager after this.
     */
    override fun onDestroy() {
        recordManager.stopRecording()
        recordManager.release()
        super.onDestroy()
    }

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the camera result.
         */
        const val RC_PICK_PHOTO = 200
    }

}
