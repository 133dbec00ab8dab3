/*
 * Android activity that hosts the Flutter app, logs a startup line and makes the status bar
 * transparent.
 */
package cn.renvavik.smart.bike

import android.graphics.Color
import android.os.Bundle
import android.util.Log

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("SMART_BIKE","Smart Bile App will run in android...")
        // Set after super.onCreate, once the activity's window is set up.
        window.statusBarColor = Color.TRANSPARENT
    }
}
