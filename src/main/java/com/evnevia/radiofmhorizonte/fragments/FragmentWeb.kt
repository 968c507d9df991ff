/*
 * Shows one web page in a WebView and lets the back key walk back through its history. newInstance
 * stores the url in the arguments, onCreate reads it back, and onViewCreated turns on JavaScript,
 * DOM storage and wide-viewport layout before loading it. When attached to MainActivity, the
 * fragment registers itself as that activity's back listener. didBackPress returns true only when
 * the WebView could step back, which tells the caller the press was handled.
 */
package com.evnevia.radiofmhorizonte.fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.evnevia.radiofmhorizonte.MainActivity
import com.evnevia.radiofmhorizonte.R

class FragmentWeb : Fragment(), MainActivity.OnBackListener {
    private lateinit var url: String
    companion object {
        fun newInstance(url: String): FragmentWeb {
            val fragWeb = FragmentWeb()
            val args = Bundle()
            args.putString("url", url)
            fragWeb.arguments = args
            return fragWeb
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is MainActivity)
            return

        context.setOnBackListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was created without newInstance, because the url argument is then
        // absent.
        this.url = arguments!!.getString("url")!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val set = this.view!!.findViewById<WebView>(R.id.webView).settings
        set.javaScriptEnabled = true;
        set.loadWithOverviewMode = true
        set.useWideViewPort = true
        set.domStorageEnabled = true
        this.view!!.findViewById<WebView>(R.id.webView).webViewClient = WebClient()
        this.view!!.findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    private class WebClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Returning false lets this WebView load each requested link itself.
            return false
        }
    }

    override fun didBackPress(): Boolean {
        return try {
            if (view!!.findViewById<WebView>(R.id.webView).canGoBack()) {
                view!!.findViewById<WebView>(R.id.webView).goBack()
                return true
            }
            false
        } catch (e: Exception) {
            false
        }
    }
}
