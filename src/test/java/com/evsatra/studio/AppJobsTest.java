/*
 * Robolectric tests drive the push path, the token path, MainActivity and AuthCallback, and check
 * only what each leaves behind: the notification posted under id 7419, the "omni_mission_prefs"
 * preferences and the last URL loaded into the activity's WebView. The push tests check the
 * alert's channel, text, actions and tap intent, including the fallbacks for missing fields. The
 * activity tests check the relay URL's query for alert kind, token and biometric outcome, and that
 * the page's "OmniBridge" object stores the pairing fields.
 */
package com.evsatra.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** Jobs 1, 2, 6 and 7: alerts from pushes, the FCM token, the relay page and biometric confirmation. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

  private final Application app = RuntimeEnvironment.getApplication();

  private SharedPreferences prefs() {
    return app.getSharedPreferences("omni_mission_prefs", Context.MODE_PRIVATE);
  }

  /**
   * Returns null until the alert is posted, so the polling loops below use it as their stop
   * condition.
   */
  private Notification alert() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7419);
  }

  /**
   * The content view can be cast to WebView because onCreate installs the WebView as the whole
   * content view.
   */
  private static String url(MainActivity activity) {
    return shadowOf((WebView) shadowOf(activity).getContentView()).getLastLoadedUrl();
  }

  @Test
  public void pushDeliveredBySdkPostsMissionAlert() throws InterruptedException {
    // The intent takes the SDK's own receive action and package, so the push passes through
    // Firebase's receiver instead of calling onMessageReceived directly; the plain extras become
    // the message's data fields.
    Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
    push.setPackage(app.getPackageName());
    push.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
    push.putExtra("google.message_id", UUID.randomUUID().toString());
    push.putExtra("title", "Build gate");
    push.putExtra("body", "Release build waits for approval");
    push.putExtra("kind", "build_gate");
    app.sendBroadcast(push);
    // The SDK's receiver works off the main thread, then asks to start the messaging service.
    Intent event = null;
    // Polls for up to 100 rounds of 50 ms (about 5 s), idling the main looper each round so posted
    // work runs; started services with another action are skipped.
    for (int i = 0; i < 100 && event == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent started = shadowOf(app).getNextStartedService();
      if (started == null) Thread.sleep(50);
      else if ("com.google.firebase.MESSAGING_EVENT".equals(started.getAction())) event = started;
    }
    assertNotNull(event);
    // Robolectric only records started services, so the test builds the messaging service with the
    // captured intent and delivers the start command itself.
    Robolectric.buildService(OmniMissionMessagingService.class, event).create().startCommand(0, 1);
    for (int i = 0; i < 100 && alert() == null; i++) Thread.sleep(50);

    Notification n = alert();
    assertEquals("omni_mission_alerts_v1", n.getChannelId());
    assertEquals("Build gate", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Release build waits for approval", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Reply by Voice", n.actions[0].title);
    assertEquals("omni_watch_voice_reply", n.actions[0].getRemoteInputs()[0].getResultKey());
    // The voice action's remote input offers four preset choices.
    assertEquals(4, n.actions[0].getRemoteInputs()[0].getChoices().length);
    assertEquals("Approve", n.actions[1].title);
    assertEquals("Pause", n.actions[2].title);
    // The fourth action is read from the wearable extension, since the phone actions array is read
    // only up to index 2.
    assertEquals("45s Brief", new Notification.WearableExtender(n).getActions().get(3).title);
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("build_gate", open.getStringExtra("omni_alert_kind"));
  }

  @Test
  public void alertFallsBackToNotificationPayloadThenFixedText() {
    OmniMissionMessagingService service = Robolectric.setupService(OmniMissionMessagingService.class);
    Bundle push = new Bundle();
    push.putString("title", "");
    // With "gcm.n.e" set, RemoteMessage exposes the "gcm.n.*" keys as its notification, so the
    // blank data title falls back to the notification title.
    push.putString("gcm.n.e", "1");
    push.putString("gcm.n.title", "From notification");
    service.onMessageReceived(new RemoteMessage(push));
    Notification n = alert();
    assertEquals("From notification", n.extras.getString(Notification.EXTRA_TITLE));
    // With no body anywhere, the fixed text is used, and a missing kind becomes "mission_alert".
    assertEquals("Tap or speak on your Watch to respond.", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("mission_alert", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("omni_alert_kind"));

    // An empty message has neither a data title nor a notification, so the fixed title is used.
    service.onMessageReceived(new RemoteMessage(new Bundle()));
    assertEquals("Astromnis · Celest Update", alert().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void newTokenIsStoredAndHandedToRunningRelayPage() {
    // The activity must already be running so its token receiver is registered when onNewToken
    // broadcasts; idling the looper then delivers that broadcast.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Robolectric.setupService(OmniMissionMessagingService.class).onNewToken("tok/1");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("tok/1", prefs().getString("fcm_token", null));
    // No worker origin is stored, so the default origin is used, and Uri.encode turns "/" into
    // "%2F".
    assertEquals("https://mission-relay.example/?fcmToken=tok%2F1", url(activity));
  }

  @Test
  public void relayPageOpensForAlertKindAndSyncsPairing() {
    // commit writes synchronously, so the activity reads these values on creation; the trailing
    // "/" is stripped before the path is added, giving one slash.
    prefs().edit().putString("worker_origin", "https://relay.test/").putString("fcm_token", "t1").commit();
    Intent intent = new Intent(app, MainActivity.class).putExtra("omni_alert_kind", "thermal alert");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    // The space in the kind is encoded as "%20", and the token comes from preferences, not from
    // the intent.
    assertEquals("https://relay.test/?kind=thermal%20alert&fcmToken=t1", url(activity));

    activity.onNewIntent(new Intent(app, MainActivity.class).putExtra("omni_alert_kind", "build_gate"));
    assertEquals("https://relay.test/?kind=build_gate&fcmToken=t1", url(activity));

    WebView webView = (WebView) shadowOf(activity).getContentView();
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    MainActivity.RelayBridge bridge = (MainActivity.RelayBridge) shadowOf(webView).getJavascriptInterface("OmniBridge");
    // The bridge is called directly on the test thread, as the page's JavaScript would call it off
    // the UI thread.
    bridge.savePairing("http://127.0.0.1:8787", "room-7", "00112233445566778899aabbccddeeff");
    assertEquals("http://127.0.0.1:8787", prefs().getString("worker_origin", null));
    assertEquals("room-7", prefs().getString("room_id", null));
    assertEquals("00112233445566778899aabbccddeeff", prefs().getString("pairing_secret_hex", null));
  }

  @Test
  public void biometricConfirmationReportsOutcomeForItsRequest() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    String opened = url(activity);
    MainActivity.RelayBridge bridge =
        (MainActivity.RelayBridge) shadowOf((WebView) shadowOf(activity).getContentView()).getJavascriptInterface("OmniBridge");
    // confirmRequest posts the prompt to the UI thread, so the looper is idled before looking for
    // the prompt's fragment.
    bridge.confirmRequest("req-9");
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));

    // A separate callback for the same request id checks the outcome mapping without driving the
    // system prompt.
    AuthCallback callback = new AuthCallback(activity, "req-9");
    callback.onAuthenticationFailed();
    // A failed attempt loads nothing, so the URL stays the one opened on creation.
    assertEquals(opened, url(activity));
    callback.onAuthenticationSucceeded(null);
    assertEquals("https://mission-relay.example/?requestId=req-9&ok=true&error=", url(activity));
    // With a null message, the error reported is "cancelled"; a message, when given, is sent
    // encoded instead.
    callback.onAuthenticationError(5, null);
    assertEquals("https://mission-relay.example/?requestId=req-9&ok=false&error=cancelled", url(activity));
    callback.onAuthenticationError(7, "Too many attempts");
    assertEquals("https://mission-relay.example/?requestId=req-9&ok=false&error=Too%20many%20attempts", url(activity));
  }
}
