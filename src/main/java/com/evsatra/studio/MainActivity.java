package com.evsatra.studio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows the relay page for the alert's kind. The page syncs the pairing credentials that
 * OmniWatchReplyReceiver signs with, and asks for biometric confirmation of its requests.
 */
public class MainActivity extends FragmentActivity {

  private WebView webView;

  /** Hands a token from OmniMissionMessagingService.onNewToken on to the relay page. */
  private final BroadcastReceiver tokenReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          loadRelay("?fcmToken=" + Uri.encode(orEmpty(intent.getStringExtra("token"))));
        }
      };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(new RelayBridge(), "OmniBridge");
    setContentView(webView);
    loadForAlert(getIntent());
    IntentFilter filter = new IntentFilter("com.evsatra.studio.FCM_TOKEN_REFRESH");
    // From API 33 a receiver registered at run time must say whether other apps may reach it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(tokenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(tokenReceiver, filter);
    }
  }

  /** A tap on a later alert reaches the running activity (SINGLE_TOP | CLEAR_TOP). */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    loadForAlert(intent);
  }

  @Override
  protected void onDestroy() {
    unregisterReceiver(tokenReceiver);
    super.onDestroy();
  }

  private void loadForAlert(Intent intent) {
    String token = getSharedPreferences("omni_mission_prefs", MODE_PRIVATE).getString("fcm_token", "");
    loadRelay(
        "?kind=" + Uri.encode(orEmpty(intent.getStringExtra("omni_alert_kind")))
            + "&fcmToken=" + Uri.encode(token));
  }

  /** Reports a biometric outcome for one request to the relay page. */
  static void loadRelayUrl(MainActivity activity, String requestId, boolean ok, String message) {
    activity.loadRelay(
        "?requestId=" + Uri.encode(orEmpty(requestId)) + "&ok=" + ok + "&error=" + Uri.encode(orEmpty(message)));
  }

  /** Loads the page at the same worker origin, with the same default, that the receiver posts to. */
  private void loadRelay(String query) {
    String origin =
        getSharedPreferences("omni_mission_prefs", MODE_PRIVATE)
            .getString("worker_origin", "https://mission-relay.example");
    String url = origin.replaceAll("/+$", "") + "/" + query;
    runOnUiThread(() -> webView.loadUrl(url));
  }

  private static String orEmpty(String s) {
    return s != null ? s : "";
  }

  /** Called by the relay page's JavaScript, off the UI thread. */
  class RelayBridge {
    @JavascriptInterface
    public void savePairing(String workerOrigin, String roomId, String pairingSecretHex) {
      getSharedPreferences("omni_mission_prefs", MODE_PRIVATE)
          .edit()
          .putString("worker_origin", workerOrigin)
          .putString("room_id", roomId)
          .putString("pairing_secret_hex", pairingSecretHex)
          .apply();
    }

    @JavascriptInterface
    public void confirmRequest(String requestId) {
      runOnUiThread(
          () ->
              new BiometricPrompt(
                      MainActivity.this,
                      ContextCompat.getMainExecutor(MainActivity.this),
                      new AuthCallback(MainActivity.this, requestId))
                  .authenticate(
                      new BiometricPrompt.PromptInfo.Builder()
                          .setTitle("Confirm request")
                          .setSubtitle(requestId)
                          .setNegativeButtonText("Cancel")
                          .build()));
    }
  }
}
