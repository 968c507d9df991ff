/*
 * Runs the radio app's main screen. On launch it reads the station settings from Firestore, then
 * uses them to build the drawer menu, the news slider, the optional live-video panel, and the
 * audio stream. Playback runs in StreamingService. This class sends it start and stop intents and
 * learns its state only from local broadcasts. The serviceRunning flag, the time counter and the
 * prefs object are shared by the buttons, the receivers and the timer. The prefs object is
 * assigned only in the Firestore success callback, so every method that reads it depends on that
 * callback having run first.
 */
package com.evnevia.radiofmhorizonte

import android.animation.ObjectAnimator
import android.arch.lifecycle.Lifecycle
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.AdapterView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.prof.rssparser.Article
import com.prof.rssparser.Parser
import com.evnevia.radiofmhorizonte.adapter.MenuAdapter
import com.evnevia.radiofmhorizonte.adapter.RssAdapter
import com.evnevia.radiofmhorizonte.adapter.RssAdapter2
import com.evnevia.radiofmhorizonte.const_.Aplicacion
import com.evnevia.radiofmhorizonte.const_.Const
import com.evnevia.radiofmhorizonte.fragments.FragmentProgramacion
import com.evnevia.radiofmhorizonte.fragments.FragmentSendMessage
import com.evnevia.radiofmhorizonte.fragments.FragmentWeb
import com.evnevia.radiofmhorizonte.model.Preferences
import com.evnevia.radiofmhorizonte.model.SocialLink
import com.evnevia.radiofmhorizonte.services.LastFMService
import com.evnevia.radiofmhorizonte.services.Messaging
import com.evnevia.radiofmhorizonte.services.StreamingService
import com.evnevia.radiofmhorizonte.view.activity.NewsActivity

import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The implemented interfaces route in drawer taps, cover-art results from LastFMService, and taps
 * on news slides.
 */
class MainActivity : AppCompatActivity(), AdapterView.OnItemClickListener, LastFMService.OnLastFMInterface,
    RssAdapter2.OnRssListener {

    /**
     * Created in onCreate and then updated from onPostCreate, onConfigurationChanged and
     * onOptionsItemSelected, so the home icon stays in step with the drawer.
     */
    private lateinit var drawerToggle: ActionBarDrawerToggle
    /**
     * startRadio sets this to true right away. Only a service broadcast that is neither error nor
     * playing sets it back to false. pauseRadio leaves it true until that broadcast arrives.
     */
    private var serviceRunning = false
    /**
     * Milliseconds of playback, raised by 1000 on each timer tick. No method here resets it to
     * zero, so after a pause the display carries on from the earlier total.
     */
    private var time: Long = 0
    /**
     * Drawer position of the page now shown, or -1 for none. onItemClick ignores a tap on this
     * same position, and onBackPressed resets it.
     */
    private var lastItemSelected = -1
    /**
     * Pulses the send button and is recreated on each onResume.
     */
    private var anim: ObjectAnimator? = null
    /**
     * Pulses the live panel; only used when hasLive is true.
     */
    private var animLive: ObjectAnimator? = null
    /**
     * Stream address copied from prefs.radioUrl by initPlayer and sent to the service on every
     * start.
     */
    private var sourceStreaming = ""
    /**
     * Makes sure only the first playing broadcast hides the loader.
     */
    private var firstTime = true
    /**
     * Lets a fragment take the back press before the activity handles it.
     */
    private var onBackListener: OnBackListener? = null
    private lateinit var rssAdapter: RssAdapter
    private lateinit var prefs: Preferences
    /**
     * Stays null unless the radio document holds lastFmApiKey. While it is null, metadata
     * broadcasts skip the cover-art lookup.
     */
    private var lastFMService: LastFMService? = null
    /**
     * Set once the home video address is known, and gates blinkLive.
     */
    private var hasLive = false
    /**
     * Created while the activity is built, so its runnables run on the main thread and can touch
     * views. It is used only by the playback timer.
     */
    private val handler = Handler()


    /**
     * An implementation returns true when it has handled the back press itself.
     */
    interface OnBackListener {
        fun didBackPress(): Boolean
    }
    fun setOnBackListener(onBackListener: OnBackListener?) {
        this.onBackListener = onBackListener
    }
    fun getOnBackListener(): OnBackListener? {
        return onBackListener
    }


    /**
     * The Firestore listener fires on the main thread after onCreate returns. So both receivers
     * below are registered before startRadio can run from that callback.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Prompts the user to install or update Play Services if needed; the returned task is not
        // watched.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)

        // The topic name adds Aplicacion.ID_DE_USUARIO, the same id that selects the Firestore
        // document in createApp.
        FirebaseMessaging.getInstance().subscribeToTopic("GLOBAL${Aplicacion.ID_DE_USUARIO}")

        // Notification channels exist only from Android 8.0 onward. Creating an id that already
        // exists keeps the existing channel, so running this again on each onCreate does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            val channelFB = NotificationChannel(Const.FIREBASE_N_CHANNEL_ID, Const.FIREBASE_N_CHANNEL_NAME,NotificationManager.IMPORTANCE_DEFAULT)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            notificationManager.createNotificationChannel(channelFB)
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The bar runs over the stream's own index range, so a progress of 7 with a max of 15
        // means volume index 7.
        seekBarVolume.max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The volume bar only displays the level; touches are swallowed
        seekBarVolume.setOnTouchListener { v, event -> true }
        // Pushes the toolbar below the status bar; the padding is 0 when the platform has no such
        // dimension.
        toolbar.setPadding(0, getBarHeight(), 0, 0)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        drawerToggle = ActionBarDrawerToggle(this, drawerLayout, R.string.menu_open, R.string.menu_close)
        drawerLayout.addDrawerListener(drawerToggle)

        createApp()
        // Results come back with request code 244. Playback start in createApp does not wait for
        // them.
        ActivityCompat.requestPermissions(this, arrayOf("android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"), 244)

        // Receives the service's playback state under the action "ExoPlayerResult".
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("ExoPlayerResult"))
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverMetadata, IntentFilter(StreamingService.METADATA_FILTER))
    }

    /**
     * Reached when the activity is already running and a new intent arrives. The Messaging flag is
     * cleared before the image screen opens, so a later intent does not open it again. The url and
     * title extras are copied from the incoming intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (Messaging.canShowImage(this)) {
            Messaging.unableShowImage(this)
            intent?.let {
                val intent = Intent(this, FullScreenImage::class.java)
                intent.putExtra("urlhq", it.getStringExtra("urlhq"))
                intent.putExtra("title", it.getStringExtra("title"))
                startActivity(intent)
            }
        }
    }

    /**
     * Animations are rebuilt here because onPause cancels them. The volume bar is reread because
     * the level may have changed while the screen was away.
     */
    override fun onResume() {
        super.onResume()
        blinkButton()
        updateSeekVolumne()
    }

    private fun createApp() {
        // All settings load from one Firestore collection; every view setup and playback start
        // waits on this callback, which does nothing once the activity is destroyed, and any load
        // failure closes the activity.
        FirebaseFirestore.getInstance().collection("app").document(Aplicacion.ID_DE_USUARIO).collection("app").get()
            .addOnSuccessListener { documents ->
                if (lifecycle.currentState == Lifecycle.State.DESTROYED) return@addOnSuccessListener

                // Documents are matched by id, and any unknown id is ignored. A document that is
                // missing leaves its fields as Preferences() sets them.
                prefs = Preferences()
                for (document in documents){
                    when(document.id) {
                        "others" -> {
                            // A missing or null field becomes an empty string. A value of another
                            // type fails the cast and throws inside the listener.
                            prefs.rssUrl = document.get("rss_url") as String? ?: ""

                            prefs.videoInHomeUrl = document.get("video_in_home_url") as String? ?: ""

                        }
                        "radio" -> {
                            // These fields stay nullable. A null radioUrl makes initPlayer show
                            // the not-found message, and it turns every later startStopRadio call
                            // into a no-op.
                            prefs.radioDesc = document.get("desc") as String?
                            prefs.radioUrl = document.get("url") as String?
                            prefs.showMetadata = document.get("showMetadata") as Boolean?
                            val lastFmApiKey = document.get("lastFmApiKey") as String?
                            lastFmApiKey?.let {
                                // The activity itself is the callback target for this service's
                                // image results.
                                lastFMService = LastFMService(it, this)
                            }
                        }
                        "profile" -> {
                            val web = document.get("web") as String?
                            val pols = document.get("pols") as String?
                            val about = document.get("about") as String?
                            val facebook = document.get("facebook") as String?
                            val instagram = document.get("instagram") as String?
                            val twitter = document.get("twitter") as String?
                            val whatsapp = document.get("whatsapp") as String?

                            prefs.playStoreUrl = document.get("playstore") as String?
                            val socialLinks = ArrayList<SocialLink>()
                            // The order of these checks sets the order in the drawer. Each link is
                            // added only when it is both present and non-empty. Only the whatsapp
                            // entry passes a fourth argument of true.
                            if (web != null && web.isNotEmpty()) socialLinks.add(SocialLink(R.drawable.ic_web, R.string.sitio_web, web))
                            if (about != null && about.isNotEmpty()) socialLinks.add(SocialLink(R.drawable.ic_face, R.string.menu_who_we_are, about))
                            if (facebook != null && facebook.isNotEmpty()) socialLinks.add(SocialLink(R.drawable.ic_facebook, R.string.facebook, facebook))
                            if (instagram != null && instagram.isNotEmpty()) socialLinks.add(SocialLink(R.drawable.ic_instagram, R.string.instagram, instagram))
                            if (twitter != null && twitter.isNotEmpty()) socialLinks.add(SocialLink(R.drawable.ic_twitter, R.string.twitter, twitter))
                            if (whatsapp != null && whatsapp.isNotEmpty()) socialLinks.add(SocialLink(R.drawable.ic_whatsapp, R.string.whatsapp, whatsapp, true))
                            if (pols != null && pols.isNotEmpty()) socialLinks.add(SocialLink(R.drawable.ic_paper, R.string.pols, pols))

                            prefs.socialLinks = socialLinks
                        }
                        "imglogo" -> {
                            // This cast is non-null, unlike the fields above. A document without a
                            // string url throws here and ends the loop.
                            prefs.logoUrl = document.get("url") as String

                        }
                        "imgbg" -> {
                            prefs.splashUrl = document.get("url") as String

                        }
                    }
                }

                // Falls back to the placeholder drawable when the image fails to load.
                Glide.with(this).load(prefs.splashUrl).apply(RequestOptions().error(R.drawable.img_bg_placeholder)).into(prefsImgSplash)


                // The three fixed entries always take positions 0 to 2, and the social links
                // follow from position 3. The header entry has name 0, so onItemClick sends it to
                // its else branch.
                val listPrincipal = mutableListOf(
                    SocialLink(0, 0, prefs.logoUrl),
                    SocialLink(R.drawable.ic_send_message, R.string.menu_message),
                    SocialLink(R.drawable.ic_programacion, R.string.menu_programacion))

                Glide.with(this).load(prefs.logoUrl).apply(RequestOptions().error(R.drawable.img_bg_placeholder)).into(logo)

                for (item in prefs.socialLinks)
                    listPrincipal.add(item)

                listMenu.adapter = MenuAdapter(this, listPrincipal)
                listMenu.onItemClickListener = this

                // The drawer only becomes visible once the settings have loaded.
                drawerLayout.visibility = View.VISIBLE

                // onResume usually runs before this callback, while hasLive is still false. So the
                // live panel's pulse is started here. Both buttons share one handler that switches
                // between the two panels.
                if (prefs.videoInHomeUrl.isNullOrEmpty()) {
                    lytLive.visibility = View.GONE
                }  else {
                    hasLive = true
                    blinkLive()
                    btnWatchUsLive.setOnClickListener { showWatchUsLive() }
                    btnBackToRadio.setOnClickListener { showWatchUsLive() }
                }


                // The news slider shows only when an RSS address is set.
                if (prefs.rssUrl.isNullOrEmpty())
                    listRss.visibility = View.GONE
                else
                    initRss()

                // Runs last, so the title view and the other views are ready before the stream
                // starts.
                initPlayer()

            }
            .addOnFailureListener { exception ->
                Toast.makeText(this, R.string.msg_try_again_later, Toast.LENGTH_LONG).show()
                finish()
            }

    }

    /**
     * Chooses a direction from whether the main content is visible. Going live loads the video
     * page and pauses the radio only if it is running. Coming back removes that fragment by its
     * tag, so the page's playback ends, and then restarts the radio only if it is stopped.
     */
    private fun showWatchUsLive() {

        if (contentMain.visibility == View.VISIBLE) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.watchUsLiveFragment, FragmentWeb.newInstance(prefs.videoInHomeUrl), "watchUsLiveFragment")
                .commit()
            startStopRadio(false)
            contentMain.visibility = View.GONE
            contentLive.visibility = View.VISIBLE
        } else {
            val fragment = supportFragmentManager.findFragmentByTag("watchUsLiveFragment")
            fragment?.let {
                supportFragmentManager
                    .beginTransaction()
                    .remove(fragment).commit()
            }
            startStopRadio(true)
            contentLive.visibility = View.GONE
            contentMain.visibility = View.VISIBLE
        }

    }

    /**
     * The feed is fetched and parsed in a coroutine off the main thread, and only the view updates
     * are posted back to it. Any exception, from the network or from parsing, hides the slider
     * instead of leaving it empty.
     */
    private fun initRss() {

        GlobalScope.launch {
            try {
                val parser = Parser()
                val articles = parser.getArticles(prefs.rssUrl)

                val arraylist = ArrayList<Article>()
                // Keeps at most five articles. For example, 12 fetched articles give 5 slides and
                // 3 give 3.
                val numItems = if (articles.size > 5) 5 else articles.size
                for (i in 0 until numItems) {
                    arraylist.add(articles[i])
                }

                runOnUiThread {
                    rssAdapter = RssAdapter(this@MainActivity)
                    rssAdapter.articles = arraylist
                    listRss.setSliderAdapter(rssAdapter)
                    listRss.startAutoCycle()
                }


            } catch (e: Exception) {
                runOnUiThread {
                    listRss.visibility = View.GONE
                }
            }
        }

    }

    /**
     * Shows a short message when an article has no link to open.
     */
    override fun onRssClick(article: Article) {
        if (article.link != null && article.link!!.isNotEmpty()) {
            val intent = Intent(this, NewsActivity::class.java)
            intent.putExtra("url", article.link)
            startActivity(intent)
        } else
            Toast.makeText(this, R.string.msg_unavailable_rss, Toast.LENGTH_SHORT).show()
    }

    /**
     * Takes a View so it can serve as a layout click handler. The shared text is msg_share, a
     * space, then the store address. The catch turns a failed chooser launch into the generic
     * error message.
     */
    fun onShareClick(v: View) {

        if (prefs.playStoreUrl != null) {
            try {
                val shareBody = getString(R.string.msg_share) + " " + prefs.playStoreUrl
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_to)))
            } catch (e: Exception) {
                Toast.makeText(this, R.string.msg_sww, Toast.LENGTH_LONG).show()
            }

        } else
            Toast.makeText(this, R.string.msg_sww, Toast.LENGTH_LONG).show()

    }

    /**
     * Taps on the current position are dropped. The whatsapp entry opens an external app without a
     * fragment, yet still records its position, so tapping it a second time does nothing until
     * another entry is chosen. Any name other than the three matched ids opens the entry's value
     * in a web fragment.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

        if (lastItemSelected == position) {
            return
        }
        lastItemSelected = position

        var fragment: Fragment? = null
        val sl =  parent!!.getItemAtPosition(position) as SocialLink
        when(sl.name) {
            R.string.menu_message -> fragment = FragmentSendMessage()
            R.string.whatsapp     -> openWhatsapp(sl.value!!)
            R.string.menu_programacion -> fragment = FragmentProgramacion()
            else -> fragment = FragmentWeb.newInstance(sl.value!!)
        }

        if (fragment != null)
            showFragment(fragment)

        // Every tap that gets past the repeat check closes the drawer.
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    /**
     * Replace keeps only one fragment in the frame, and nothing is put on the back stack.
     * onBackPressed hides the frame without removing that fragment.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.frameLayout, fragment).commit()
        contentMain.visibility = View.GONE
        frameLayout.visibility = View.VISIBLE
    }

    /**
     * The number is put into the query as given, without encoding. If no app can handle the link,
     * the thrown exception ends in the generic error message.
     */
    private fun openWhatsapp(number: String) {
        try {
            val url = "https://api.whatsapp.com/send?phone=$number"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.msg_sww, Toast.LENGTH_LONG).show()
        }

    }


    /**
     * Syncing after the restore makes the icon match a drawer that was left open.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        drawerToggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        drawerToggle.onConfigurationChanged(newConfig)
    }

    /**
     * Returns true when the tap was on the home icon, so the drawer opens or closes and no other
     * handler sees it.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (drawerToggle.onOptionsItemSelected(item))
            return true
        return super.onOptionsItemSelected(item)
    }

    /**
     * Looks up the platform dimension by name. getIdentifier returns 0 when it is not found, so
     * the result stays 0.
     */
    private fun getBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    fun showProgress() { loader.visibility = View.VISIBLE }
    fun hideProgress() { loader.visibility = View.GONE }




    /**
     * Checked in order: the fragment's own handler, then closing the overlay page and clearing the
     * selection, then the default action. The default finishes the activity, and onDestroy then
     * stops the stream.
     */
    override fun onBackPressed() {
        onBackListener?.let {
            if (it.didBackPress())
                return
        }
        if (frameLayout.visibility == View.VISIBLE) {
            frameLayout.visibility = View.GONE
            contentMain.visibility = View.VISIBLE
            lastItemSelected = -1
        } else
            super.onBackPressed()
    }


    /**
     * A null description shows an empty title. Without a stream address only the loader is hidden,
     * so the service never starts.
     */
    private fun initPlayer() {
        streamingTitle.text = prefs.radioDesc ?: ""

        if (prefs.radioUrl == null) {
            hideProgress()
            Toast.makeText(this, R.string.msg_radio_not_found, Toast.LENGTH_LONG).show()
        } else {
            sourceStreaming = prefs.radioUrl!!
            startRadio()
        }
    }

    /**
     * Opens the message page directly and marks position 0 as selected; onBackPressed sets it back
     * to -1.
     */
    fun onSendMessage(v: View) {
        lastItemSelected = 0
        showFragment(FragmentSendMessage())
    }

    /**
     * Flag 0 changes the level without showing the system volume panel, and the bar is then synced
     * by hand.
     */
    fun onVolumeDownClick(v: View) {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0)
        updateSeekVolumne()
    }

    fun onVolumeUpClick(v: View) {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0)
        updateSeekVolumne()
    }

    private fun updateSeekVolumne() {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        seekBarVolume.progress = am.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    fun onPlayPauseClick(v: View) {
        startStopRadio()
    }

    /**
     * With null, the call flips the play state. With true it only starts a stopped stream, and
     * with false it only pauses a running one. For example, the live view calls it with false and
     * true so the radio is never toggled twice. It does nothing when there is no stream address.
     */
    private fun startStopRadio(justPlay: Boolean? = null) {
        if (prefs.radioUrl == null)
            return
        if (justPlay != null) {
            if (justPlay) {
                if (!serviceRunning)
                    startRadio()
            } else {
                if (serviceRunning)
                    pauseRadio()
            }
        } else {
            if (!serviceRunning)
                startRadio()
            else
                pauseRadio()
        }
    }

    /**
     * Swaps the logo for the artist's artwork, with the launcher icon as placeholder and as
     * fallback on error.
     */
    override fun onLastFMImageReturned(urlImage: String) {
        Glide.with(this).load(urlImage).apply(RequestOptions().placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher)).into(logo)
    }

    /**
     * Puts the station logo back when the artwork lookup fails.
     */
    override fun onLastFMImageError() {
        Glide.with(this).load(prefs.logoUrl).apply(RequestOptions().placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher)).into(logo)
    }


    /**
     * Each call replaces any earlier tick with a fresh one-second tick that runs until
     * serviceRunning turns false; the tick removes itself on the first run after playback stops.
     */
    private fun updateTime() {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (!serviceRunning) {
                    handler.removeCallbacks(this)
                    return
                }
                // Adding 1000 per tick ties the count to the number of ticks, not to wall-clock
                // time.
                time += 1000
                val h = TimeUnit.MILLISECONDS.toHours(time)
                val hora = if (h < 10) "0$h" else h.toString()
                // Example: time = 3723000 gives h = 1, pattern "01:mm:ss" and text "01:02:03". The
                // minutes and seconds come from formatting time as a date in GMT, so no zone offset
                // shifts them.
                val df = SimpleDateFormat("$hora:mm:ss")
                df.timeZone = TimeZone.getTimeZone("GMT")
                try {
                    timer.text = df.format(time)
                } catch (ignored: Exception) {}
                handler.postDelayed(this, 1000)
            }
        }, 0)

    }

    /**
     * The UI switches to paused at once, but serviceRunning changes only when the service
     * broadcasts its state. From Android 8.0 the intent goes through startForegroundService, which
     * lets it start the service even when the app is not in the foreground.
     */
    private fun pauseRadio() {
        imagegif.setImageResource(R.drawable.ic_surround_sound_black_24dp)
        btnPlayPause.setImageResource(R.drawable.ic_play_arrow_black_24dp)
        val intent = Intent(this, StreamingService::class.java)
        intent.action = StreamingService.ACTION_STOP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent)
        else
            startService(intent)
    }

    /**
     * serviceRunning is set before any reply, so a second tap during buffering sends a stop. The
     * title extra is the text shown at that moment, which may already be a metadata title. A null
     * showMetadata setting is sent as false.
     */
    private fun startRadio() {
        serviceRunning = true
        onStartPlaying()
        val showMetadata = prefs.showMetadata ?: false

        val intent = Intent(this, StreamingService::class.java)
        intent.putExtra("title", streamingTitle.text.toString())
        intent.putExtra("url", sourceStreaming)
        intent.putExtra("showMetadata", showMetadata)
        intent.action = StreamingService.ACTION_START
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent)
        else
            startService(intent)
    }

    private fun onStartPlaying() {
        // Glide plays the raw animated resource and falls back to the static icon if it fails.
        Glide.with(this).load(R.raw.playingsound).apply(RequestOptions().error(R.drawable.ic_surround_sound_black_24dp)).into(imagegif)
        btnPlayPause.setImageResource(R.drawable.ic_pause_black_24dp)
    }


    /**
     * The error result disables play and volume for good, since nothing in this class enables them
     * again. Any result other than error or playing, including a missing extra, counts as stopped.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val result = it.getStringExtra("result")
                if (result == StreamingService.RESULT_ERROR) {
                    btnPlayPause.isEnabled = false
                    btnPlayPause.setImageResource(R.drawable.bg_play_disabled)
                    btnVDown.isEnabled = false
                    btnVUp.isEnabled = false
                    timer.text = ""
                    hideProgress()
                    Toast.makeText(this@MainActivity, R.string.msg_sww_streaming, Toast.LENGTH_LONG).show()
                } else if (result == StreamingService.RESULT_PLAYING) {
                    // Every RESULT_PLAYING restarts the one timer loop, so repeated results still
                    // tick the time once per second.
                    updateTime()
                    if (firstTime) {
                        firstTime = false
                        hideProgress()
                    }
                } else {
                    // Clearing the flag lets the timer tick end on its next run.
                    serviceRunning = false
                    imagegif.setImageResource(R.drawable.ic_surround_sound_black_24dp)
                    btnPlayPause.setImageResource(R.drawable.ic_play_arrow_black_24dp)
                }
            }
        }
    }

    /**
     * The title is shown on every broadcast. The cover-art lookup runs only when artist and track
     * are both present and a LastFMService exists.
     */
    private val receiverMetadata = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val  title = intent!!.getStringExtra("metadataTitle")
            val  artist = intent.getStringExtra("onlyArtist")
            val  track = intent.getStringExtra("onlyTitle")

            streamingTitle.text = title
            if (artist != null && track != null)
                lastFMService?.getImageByArtist(artist, track)
        }
    }

    /**
     * Leaving the activity stops playback in the service too; its timer and receivers stop with it.
     */
    override fun onDestroy() {
        pauseRadio()
        // Drops a pending timer tick so it cannot touch views after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverMetadata)
        super.onDestroy()
    }

    override fun onPause() {
        unblinkButton()
        super.onPause()
    }

    /**
     * Alpha moves from 1 to 0.55 in 350 ms and then reverses, without end, until onPause cancels
     * it. Each call builds a new animator.
     */
    private fun blinkButton() {
        anim = ObjectAnimator.ofFloat(btnMainSend, "alpha", 1f, .55f)
        anim!!.interpolator = LinearInterpolator()
        anim!!.duration = 350
        anim!!.repeatMode = ObjectAnimator.REVERSE
        anim!!.repeatCount = ObjectAnimator.INFINITE
        anim!!.start()
        blinkLive()
    }

    private fun blinkLive() {
        if (hasLive) {
            // Cancelling first means only one live animator runs, whether this is called from
            // onResume or from createApp.
            animLive?.cancel()
            animLive = ObjectAnimator.ofFloat(lytLive, "alpha", 1f, .55f)
            animLive!!.interpolator = LinearInterpolator()
            animLive!!.duration = 350
            animLive!!.repeatMode = ObjectAnimator.REVERSE
            animLive!!.repeatCount = ObjectAnimator.INFINITE
            animLive!!.start()
        }
    }

    private fun unblinkButton() {
        anim?.cancel()
        animLive?.cancel()
    }


    /**
     * CHANNEL_ID is public so other classes can read it. Both constants are used to create the
     * playback channel in onCreate.
     */
    companion object {
        private const val CHANNEL_NAME = "RadioStreamingPlayer"
        const val CHANNEL_ID = "5232"
    }


}
