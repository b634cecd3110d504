/*
 * Turns a tap or voice reply on the alert into a signed command for the paired Home PC. onReceive
 * maps the broadcast action to a command name and a sorted payload. It then uses goAsync and one
 * background thread to read pairing data, call postCommand and post a short feedback notice under
 * the alert's id. postCommand serializes the payload once, hashes it, signs the timestamp, nonce
 * and hash with HMAC-SHA256, and POSTs the JSON envelope.
 */
package com.evsatra.studio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads RemoteInput (watch voice-to-text) and quick actions from the alert notification and
 * forwards signed Mission Protocol v2 commands to the worker's /v1/mission/command endpoint.
 */
public class OmniWatchReplyReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || intent.getAction() == null) return;
    String action = intent.getAction();
    // Falls back to the shared alert id, so the feedback notice replaces the alert that was
    // tapped.
    int notifId = intent.getIntExtra("notif_id", OmniMissionMessagingService.NOTIF_ID);

    String command;
    // TreeMap keeps keys sorted, so buildJson writes them in the same order every time and the
    // payload hash is repeatable. For example, a voice reply becomes
    // {"source":"pixel_watch","suppressDesktopSpeaker":true,"text":"..."}.
    TreeMap<String, Object> payload = new TreeMap<>();
    payload.put("source", "pixel_watch");
    // Ask the paired Home PC not to speak watch input out loud.
    payload.put("suppressDesktopSpeaker", true);

    if ("com.evsatra.studio.ACTION_WATCH_VOICE_REPLY".equals(action)) {
      Bundle ri = RemoteInput.getResultsFromIntent(intent);
      CharSequence txt = (ri != null) ? ri.getCharSequence("omni_watch_voice_reply") : null;
      String text = txt != null ? txt.toString().trim() : "";
      // A missing or blank reply sends nothing and posts no feedback.
      if (text.isEmpty()) return;
      command = "watch_reply";
      payload.put("text", text);
    } else if ("com.evsatra.studio.ACTION_QUICK_APPROVE".equals(action)) {
      command = "approve_plan";
      payload.put("title", "Watch Quick Approve");
    } else if ("com.evsatra.studio.ACTION_QUICK_PAUSE".equals(action)) {
      command = "pause_run";
      payload.put("reason", "Pixel Watch Pause tap");
    } else if ("com.evsatra.studio.ACTION_QUICK_BRIEF".equals(action)) {
      // The brief request carries only the two common payload keys.
      command = "request_morning_brief";
    } else {
      // Any other action is ignored before background work starts.
      return;
    }

    // goAsync keeps the broadcast alive after onReceive returns, so the network call can run off
    // the main thread. finish is called in the finally block below.
    final PendingResult pendingResult = goAsync();
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(
            () -> {
              try {
                SharedPreferences prefs =
                    context.getSharedPreferences("omni_mission_prefs", Context.MODE_PRIVATE);
                String origin = prefs.getString("worker_origin", "https://mission-relay.example");
                String roomId = prefs.getString("room_id", "");
                String secretHex = prefs.getString("pairing_secret_hex", "");
                boolean sent = false;
                // Posts only when a room id and at least 32 hex characters of secret (16 key
                // bytes) are stored. Otherwise sent stays false and the notice asks for pairing.
                if (roomId != null && !roomId.isEmpty() && secretHex != null && secretHex.length() >= 32) {
                  sent = postCommand(origin, roomId, secretHex, command, payload);
                }
                NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                  OmniMissionMessagingService.ensureNotificationChannel(context);
                  // The feedback notice uses the alert channel id as a literal, hence the ensure
                  // call above, and it removes itself after 4 seconds.
                  Notification feedback =
                      new NotificationCompat.Builder(context, "omni_mission_alerts_v1")
                          .setSmallIcon(android.R.drawable.ic_dialog_info)
                          .setContentTitle(sent ? "Sent to Home PC" : "Pairing Required")
                          .setContentText(
                              sent
                                  ? "Action (" + command + ") signed & delivered (Home PC speaker muted)."
                                  : "Open Omni Bot on your phone once to sync Watch pairing credentials.")
                          .setAutoCancel(true)
                          .setTimeoutAfter(4000)
                          .build();
                  nm.notify(notifId, feedback);
                }
              } catch (Throwable ignored) {
              } finally {
                // Runs even after a failure, so the broadcast is always finished. Errors from
                // finish itself are ignored.
                try {
                  pendingResult.finish();
                } catch (Throwable ignored) {
                }
              }
            });
    // The queued task still runs; the worker thread then ends instead of idling.
    executor.shutdown();
  }

  private static boolean postCommand(
      String originRaw, String roomId, String secretHex, String action, TreeMap<String, Object> payload) {
    try {
      String base = originRaw != null && originRaw.startsWith("http") ? originRaw.replaceAll("/+$", "") : "https://mission-relay.example";
      // The same canonical string is hashed and embedded in the body, so the hash always matches
      // the payload text sent.
      String payloadCanonical = buildJson(payload);
      String payloadHashHex = sha256Hex(payloadCanonical);
      long timestampMs = System.currentTimeMillis();
      byte[] nonceBytes = new byte[16];
      new SecureRandom().nextBytes(nonceBytes);
      String nonce = toHex(nonceBytes);
      String canonical = "cmd2:" + roomId + ":" + action + ":" + payloadHashHex;
      // The signed text is "<timestampMs>.<nonce>.cmd2:<roomId>:<action>:<payload hash>", so the
      // HMAC covers time, nonce, room, command and payload. The nonce is 16 random bytes written
      // as 32 hex characters.
      String signed = timestampMs + "." + nonce + "." + canonical;
      String signatureHex = hmacSha256Hex(fromHex(secretHex), signed);
      // Nonce, hash and signature are hex and timestampMs is a number, so only action and roomId
      // are escaped here. The payload is already JSON.
      String bodyJson =
          "{\"version\":2,"
              + "\"action\":\""
              + escapeJson(action)
              + "\","
              + "\"roomId\":\""
              + escapeJson(roomId)
              + "\","
              + "\"timestampMs\":"
              + timestampMs
              + ","
              + "\"nonce\":\""
              + nonce
              + "\","
              + "\"payload\":"
              + payloadCanonical
              + ","
              + "\"payloadHashHex\":\""
              + payloadHashHex
              + "\","
              + "\"signatureHex\":\""
              + signatureHex
              + "\"}";
      URL url = new URL(base + "/v1/mission/command");
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      con.setRequestMethod("POST");
      // These 8-second limits bound how long the background thread holds the broadcast open.
      con.setConnectTimeout(8000);
      con.setReadTimeout(8000);
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      byte[] out = bodyJson.getBytes(StandardCharsets.UTF_8);
      try {
        try (OutputStream os = con.getOutputStream()) {
          os.write(out);
          os.flush();
        }
        int code = con.getResponseCode();
        // Any 2xx status counts as delivered. Other codes, and any exception above, give false.
        return code >= 200 && code < 300;
      } finally {
        // Disconnect runs even if writing or reading the response throws.
        con.disconnect();
      }
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Writes a flat JSON object in the map's key order: null as null, Boolean and Number bare, and
   * anything else as its escaped toString in quotes. For example, the pause command gives
   * {"reason":"Pixel Watch Pause tap","source":"pixel_watch","suppressDesktopSpeaker":true}.
   */
  private static String buildJson(TreeMap<String, Object> map) {
    StringBuilder b = new StringBuilder();
    b.append('{');
    boolean first = true;
    for (Map.Entry<String, Object> e : map.entrySet()) {
      if (!first) b.append(',');
      first = false;
      b.append('"').append(escapeJson(e.getKey())).append("\":");
      Object v = e.getValue();
      if (v == null) {
        b.append("null");
      } else if (v instanceof Boolean || v instanceof Number) {
        b.append(v.toString());
      } else {
        b.append('"').append(escapeJson(v.toString())).append('"');
      }
    }
    b.append('}');
    return b.toString();
  }

  /**
   * Escapes quote, backslash, newline, carriage return and tab. A null string is written as empty
   * text.
   */
  private static String escapeJson(String s) {
    if (s == null) return "";
    StringBuilder out = new StringBuilder(s.length() + 8);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"':
          out.append("\\\"");
          break;
        case '\\':
          out.append("\\\\");
          break;
        case '\n':
          out.append("\\n");
          break;
        case '\r':
          out.append("\\r");
          break;
        case '\t':
          out.append("\\t");
          break;
        default:
          out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Reads two hex digits per byte, high nibble first, so "a1ff" gives the bytes 0xA1 and 0xFF.
   */
  private static byte[] fromHex(String hex) {
    int len = hex.length();
    byte[] out = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      out[i / 2] =
          (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
    }
    return out;
  }

  private static String toHex(byte[] bytes) {
    char[] hex = "0123456789abcdef".toCharArray();
    char[] out = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      // Masking maps signed bytes to 0–255, so -1 becomes 255 and prints as lowercase "ff".
      int v = bytes[i] & 0xFF;
      out[i * 2] = hex[v >>> 4];
      out[i * 2 + 1] = hex[v & 0x0F];
    }
    return new String(out);
  }

  private static String sha256Hex(String in) throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    // Hashes the UTF-8 bytes of the text, giving 64 lowercase hex characters.
    byte[] d = md.digest(in.getBytes(StandardCharsets.UTF_8));
    return toHex(d);
  }

  private static String hmacSha256Hex(byte[] key, String message) throws InvalidKeyException, NoSuchAlgorithmException {
    Mac mac = Mac.getInstance("HmacSHA256");
    // The decoded pairing secret is the HMAC key, and the result is 64 lowercase hex characters.
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return toHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
  }
}
