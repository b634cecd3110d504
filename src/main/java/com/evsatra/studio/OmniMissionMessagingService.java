/*
 * Posts each incoming FCM message as one high-priority alert and keeps the push token on record.
 * onMessageReceived takes title, body and kind from the data map first, then from the notification
 * block, then from fixed defaults, and hands them to showMissionNotification. That method makes
 * sure the channel exists, then builds a tap intent to MainActivity plus a voice-reply action and
 * quick actions that all broadcast to OmniWatchReplyReceiver. It posts the alert under the fixed
 * NOTIF_ID. onNewToken saves the token to the shared preferences file and announces it inside the
 * app.
 */
package com.evsatra.studio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Shows FCM messages as mission alerts on the handheld.
 * Pixel Watch mirrors phone notifications; voice reply (RemoteInput) and the quick
 * actions send signed Mission Protocol v2 commands back to the Home PC.
 */
public class OmniMissionMessagingService extends FirebaseMessagingService {

  /**
   * OmniWatchReplyReceiver also writes this id out as a literal for its feedback notice, so both
   * must change together.
   */
  private static final String ALERT_CHANNEL_ID = "omni_mission_alerts_v1";
  /**
   * Every alert uses this one id, so a new message replaces the previous one. It is also sent as
   * the notif_id extra, so the receiver's feedback notice replaces the alert too.
   */
  static final int NOTIF_ID = 7419;

  /**
   * Runs before every post. On API 26+, creating a channel whose id already exists keeps the
   * user's settings, so repeated calls cost little.
   */
  public static void ensureNotificationChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    NotificationChannel ch =
        new NotificationChannel(
            ALERT_CHANNEL_ID,
            "Omni Bot Mission & Watch Alerts",
            NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("High-priority build gates, thermal alerts, and Pixel Watch voice reply prompts.");
    ch.enableVibration(true);
    nm.createNotificationChannel(ch);
  }

  public static void showMissionNotification(Context context, String title, String body, String kind) {
    ensureNotificationChannel(context);
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;

    // The content and quick-action intents are immutable. The voice-reply intent must stay mutable
    // so the system can add the RemoteInput results, and from API 31 that has to be requested with
    // FLAG_MUTABLE.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    int mutableFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) mutableFlags |= PendingIntent.FLAG_MUTABLE;

    Intent open = new Intent(context, MainActivity.class);
    open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Extras don't count when PendingIntents are matched, so FLAG_UPDATE_CURRENT on request code
    // 100 swaps in the newest alert's kind.
    open.putExtra("omni_alert_kind", kind);
    PendingIntent contentIntent =
        PendingIntent.getActivity(context, 100, open, flags);

    // Pixel Watch voice reply (RemoteInput) — mutable
    RemoteInput watchRemoteInput =
        new RemoteInput.Builder("omni_watch_voice_reply")
            .setLabel("Speak to Celest (Astromnis)...")
            .setChoices(
                new CharSequence[] {
                  "Approve and proceed", "Give me a 45-second brief", "Drop into Idea Bucket", "Pause active run"
                })
            .build();

    // This action string and the RemoteInput key "omni_watch_voice_reply" must match the checks in
    // OmniWatchReplyReceiver.onReceive. With a different action the broadcast is ignored, and with
    // a different key the reply reads as empty and is dropped.
    Intent watchVoiceReply = new Intent(context, OmniWatchReplyReceiver.class);
    watchVoiceReply.setAction("com.evsatra.studio.ACTION_WATCH_VOICE_REPLY");
    watchVoiceReply.putExtra("notif_id", NOTIF_ID);
    PendingIntent watchVoiceReplyPending = PendingIntent.getBroadcast(context, 201, watchVoiceReply, mutableFlags);

    // Generated replies let the system offer its own suggestions next to the four fixed choices.
    // Any pick arrives as plain text under the same key.
    NotificationCompat.Action replyAction =
        new NotificationCompat.Action.Builder(android.R.drawable.ic_btn_speak_now, "Reply by Voice", watchVoiceReplyPending)
            .addRemoteInput(watchRemoteInput)
            .setAllowGeneratedReplies(true)
            .build();

    // One-tap watch/phone actions, signed by OmniWatchReplyReceiver.
    Intent quickApprove = new Intent(context, OmniWatchReplyReceiver.class);
    quickApprove.setAction("com.evsatra.studio.ACTION_QUICK_APPROVE");
    quickApprove.putExtra("notif_id", NOTIF_ID);
    PendingIntent quickApprovePending =
        PendingIntent.getBroadcast(context, 202, quickApprove, flags);
    NotificationCompat.Action quickApproveAction =
        new NotificationCompat.Action.Builder(android.R.drawable.checkbox_on_background, "Approve", quickApprovePending).build();

    Intent quickPause = new Intent(context, OmniWatchReplyReceiver.class);
    quickPause.setAction("com.evsatra.studio.ACTION_QUICK_PAUSE");
    quickPause.putExtra("notif_id", NOTIF_ID);
    PendingIntent quickPausePending =
        PendingIntent.getBroadcast(context, 203, quickPause, flags);
    NotificationCompat.Action quickPauseAction =
        new NotificationCompat.Action.Builder(android.R.drawable.ic_media_pause, "Pause", quickPausePending).build();

    Intent quickBrief = new Intent(context, OmniWatchReplyReceiver.class);
    quickBrief.setAction("com.evsatra.studio.ACTION_QUICK_BRIEF");
    quickBrief.putExtra("notif_id", NOTIF_ID);
    PendingIntent quickBriefPending =
        PendingIntent.getBroadcast(context, 204, quickBrief, flags);
    NotificationCompat.Action quickBriefAction =
        new NotificationCompat.Action.Builder(android.R.drawable.ic_dialog_info, "45s Brief", quickBriefPending).build();

    // Android Wear-style grouped actions in the extender too.
    NotificationCompat.WearableExtender wearExtender =
        new NotificationCompat.WearableExtender()
            .addAction(replyAction)
            .addAction(quickApproveAction)
            .addAction(quickPauseAction)
            .addAction(quickBriefAction);

    // The handheld shows Reply, Approve and Pause. The 45s Brief action exists only in the
    // wearable extender, and a watch shows the extender's action list instead of these.
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(context, ALERT_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setColor(0xFFFDE68A)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .addAction(replyAction)
            .addAction(quickApproveAction)
            .addAction(quickPauseAction)
            .extend(wearExtender);
    nm.notify(NOTIF_ID, builder.build());
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);
    // Any failure is swallowed so a malformed message cannot crash the service, and in that case
    // no alert is shown.
    try {
      Map<String, String> data = remoteMessage.getData();
      String title = data.get("title");
      String body = data.get("body");
      String kind = data.get("kind");
      // An empty string counts as missing, so a data title of "" falls back to the notification
      // block. With neither present, the default title is used.
      if ((title == null || title.isEmpty()) && remoteMessage.getNotification() != null) {
        title = remoteMessage.getNotification().getTitle();
      }
      if ((body == null || body.isEmpty()) && remoteMessage.getNotification() != null) {
        body = remoteMessage.getNotification().getBody();
      }
      if (title == null || title.isEmpty()) title = "Astromnis · Celest Update";
      if (body == null || body.isEmpty()) body = "Tap or speak on your Watch to respond.";
      // Unlike title and body, kind is replaced only when absent, so an empty kind is passed on as
      // is.
      if (kind == null) kind = "mission_alert";
      showMissionNotification(this, title, body, kind);
    } catch (Throwable ignored) {
    }
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    try {
      // The token is stored in the same omni_mission_prefs file that OmniWatchReplyReceiver reads
      // its pairing data from.
      getSharedPreferences("omni_mission_prefs", Context.MODE_PRIVATE)
          .edit()
          .putString("fcm_token", token)
          .apply();
      Intent broadcast = new Intent("com.evsatra.studio.FCM_TOKEN_REFRESH");
      // setPackage limits the refresh broadcast to receivers inside this app.
      broadcast.setPackage(getPackageName());
      broadcast.putExtra("token", token);
      sendBroadcast(broadcast);
    } catch (Throwable ignored) {
    }
  }
}
