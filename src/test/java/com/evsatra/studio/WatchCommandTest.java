/*
 * Robolectric tests post the alert through showMissionNotification, fire its actions'
 * PendingIntents, and check both what a MissionRelayStub on loopback accepted and which feedback
 * title replaced the alert. pairAndAlert must run first in each test: it starts the stub on a free
 * port and writes the matching origin, room and secret into the app's preferences.
 * sendAndAwaitFeedback clears all notifications so that a notification reappearing under id 7419
 * marks the receiver's feedback. The server is stopped after each test and before each pairing
 * case.
 */
package com.evsatra.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.MissionRelayStub;

/** Jobs 3, 4 and 5: the alert's voice reply and quick actions, signed and sent to the relay stub. */
@RunWith(RobolectricTestRunner.class)
public class WatchCommandTest {

  /**
   * 48 hex digits, that is 24 key bytes; the same string serves both app and stub unless a case
   * changes one side.
   */
  private static final String SECRET = "00112233445566778899aabbccddeeff0011223344556677";

  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;

  @After
  public void stopStub() {
    // Null when the test failed before pairAndAlert started a server.
    if (server != null) server.stop(0);
  }

  /** Starts the relay stub for the room, pairs the app with that room and a secret, and posts an alert. */
  private List<String> pairAndAlert(String roomId, String secretHex, String stubSecretHex) throws Exception {
    // The stub's room and secret are set apart from the app's, so a case can pair the app with
    // values the stub refuses.
    MissionRelayStub stub = new MissionRelayStub(roomId, stubSecretHex);
    // Port 0 takes a free port; the stored origin ends in "/", and the stub answers 404 to any
    // path but its command path.
    server = stub.start(0);
    app.getSharedPreferences("omni_mission_prefs", Context.MODE_PRIVATE)
        .edit()
        .putString("worker_origin", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
        .putString("room_id", roomId)
        .putString("pairing_secret_hex", secretHex)
        .commit();
    OmniMissionMessagingService.showMissionNotification(app, "Build gate", "Approve?", "build_gate");
    // The stub fills this synchronized list from its server thread as commands arrive.
    return stub.accepted;
  }

  private NotificationManager nm() {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private Notification.Action action(int i) {
    Notification alert = shadowOf(nm()).getNotification(7419);
    // Indexes 0 to 2 come from the phone actions; index 3 exists only in the wearable extension's
    // list.
    return i < 3 ? alert.actions[i] : new Notification.WearableExtender(alert).getActions().get(i);
  }

  /** Sends the action, then waits for the receiver's background thread to post its feedback. */
  private String sendAndAwaitFeedback(PendingIntent intent, Intent fillIn) throws Exception {
    // Clearing first means the wait below ends only when the feedback is posted, not when it sees
    // the old alert.
    nm().cancelAll();
    intent.send(app, 0, fillIn);
    // Waits up to 200 rounds of 50 ms, about 10 s; if nothing appears, the lookup below fails the
    // test with a null.
    for (int i = 0; i < 200 && shadowOf(nm()).getNotification(7419) == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    return shadowOf(nm()).getNotification(7419).extras.getString(Notification.EXTRA_TITLE);
  }

  private Intent voiceReply(String text) {
    Intent fillIn = new Intent();
    Bundle results = new Bundle();
    results.putCharSequence("omni_watch_voice_reply", text);
    // The result is keyed to the voice action's own remote inputs, so the receiver sees it as that
    // action's reply.
    RemoteInput.addResultsToIntent(action(0).getRemoteInputs(), fillIn, results);
    return fillIn;
  }

  @Test
  public void voiceReplyIsSignedAndSentThenFeedbackReplacesAlert() throws Exception {
    List<String> accepted = pairAndAlert("room-1", SECRET, SECRET);
    String feedback = sendAndAwaitFeedback(action(0).actionIntent, voiceReply(" Ship \"it\" now "));
    assertEquals("Sent to Home PC", feedback);
    // The expected payload shows the reply trimmed, its quotes escaped and the keys in
    // alphabetical order.
    assertEquals(
        List.of("watch_reply {\"source\":\"pixel_watch\",\"suppressDesktopSpeaker\":true,\"text\":\"Ship \\\"it\\\" now\"}"),
        accepted);
  }

  @Test
  public void emptyVoiceReplySendsAndPostsNothing() throws Exception {
    List<String> accepted = pairAndAlert("room-1", SECRET, SECRET);
    Intent fillIn = voiceReply("   ");
    // Sent directly, since no feedback is expected; a fixed wait replaces polling.
    action(0).actionIntent.send(app, 0, fillIn);
    shadowOf(Looper.getMainLooper()).idle();
    // Time enough for a wrongly sent command to reach the stub and post its feedback.
    Thread.sleep(1000);
    // The alert's title is unchanged, so no feedback replaced it.
    assertEquals("Build gate", shadowOf(nm()).getNotification(7419).extras.getString(Notification.EXTRA_TITLE));
    assertTrue(accepted.isEmpty());
  }

  @Test
  public void quickActionsSendTheirCommands() throws Exception {
    List<String> accepted = pairAndAlert("room-1", SECRET, SECRET);
    // Each feedback replaces the alert, so its actions are taken first.
    PendingIntent approve = action(1).actionIntent, pause = action(2).actionIntent, brief = action(3).actionIntent;
    assertEquals("45s Brief", action(3).title);
    assertEquals("Sent to Home PC", sendAndAwaitFeedback(approve, null));
    assertEquals("Sent to Home PC", sendAndAwaitFeedback(pause, null));
    assertEquals("Sent to Home PC", sendAndAwaitFeedback(brief, null));
    assertEquals(
        List.of(
            "approve_plan {\"source\":\"pixel_watch\",\"suppressDesktopSpeaker\":true,\"title\":\"Watch Quick Approve\"}",
            "pause_run {\"reason\":\"Pixel Watch Pause tap\",\"source\":\"pixel_watch\",\"suppressDesktopSpeaker\":true}",
            "request_morning_brief {\"source\":\"pixel_watch\",\"suppressDesktopSpeaker\":true}"),
        accepted);
  }

  @Test
  public void unpairedOrRefusedCommandAsksForPairing() throws Exception {
    // The stub would accept these two, so only the receiver's own checks keep them from sending.
    String shortSecret = SECRET.substring(0, 30);
    // Cases: an empty room id, a 30-digit secret, and an app secret with every 0 turned to 9 while
    // the stub keeps SECRET, so the stub rejects its signature.
    String[][] cases = {{"", SECRET, SECRET}, {"room-1", shortSecret, shortSecret}, {"room-1", SECRET.replace('0', '9'), SECRET}};
    for (String[] c : cases) {
      // Stops the previous case's server before pairAndAlert starts a new one.
      stopStub();
      List<String> accepted = pairAndAlert(c[0], c[1], c[2]);
      assertEquals("Pairing Required", sendAndAwaitFeedback(action(1).actionIntent, null));
      assertTrue(accepted.isEmpty());
    }
  }
}
