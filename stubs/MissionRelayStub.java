/*
 * Stand-in for the mission relay ("worker") and the Home PC behind it, which can't be had here.
 * It verifies Mission Protocol v2 commands as OmniWatchReplyReceiver signs them, prints each accepted
 * action and payload, and answers every other request with an error status.
 *
 * Run by hand: java stubs/MissionRelayStub.java PORT ROOM_ID SECRET_HEX (listens on 127.0.0.1).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MissionRelayStub {

  private final String roomId;
  private final String secretHex;
  private final Set<String> seenNonces = new HashSet<>();
  /** "action payload" of each accepted command, in arrival order. */
  public final List<String> accepted = Collections.synchronizedList(new ArrayList<>());

  public MissionRelayStub(String roomId, String secretHex) {
    this.roomId = roomId;
    this.secretHex = secretHex;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = new MissionRelayStub(args[1], args[2]).start(Integer.parseInt(args[0]));
    System.out.println("Mission relay stub on http://127.0.0.1:" + server.getAddress().getPort());
  }

  /** Port 0 picks a free port. */
  public HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
    return server;
  }

  private void handle(HttpExchange ex) throws IOException {
    int status;
    if (!"/v1/mission/command".equals(ex.getRequestURI().getPath())) {
      status = 404;
    } else if (!"POST".equals(ex.getRequestMethod())) {
      status = 405;
    } else {
      try {
        status = verify(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      } catch (Exception e) {
        status = 400;
      }
    }
    ex.sendResponseHeaders(status, -1);
    ex.close();
  }

  private synchronized int verify(String body) throws Exception {
    Map<String, String> f = fields(body);
    String action = string(f.get("action"));
    String room = string(f.get("roomId"));
    String nonce = string(f.get("nonce"));
    String payload = f.get("payload");
    String hash = string(f.get("payloadHashHex"));
    long timestampMs = Long.parseLong(f.get("timestampMs"));
    if (!"2".equals(f.get("version")) || payload == null) return 400;
    if (!roomId.equals(room)) return 403;
    if (!hex(MessageDigest.getInstance("SHA-256").digest(bytes(payload))).equals(hash)) return 401;
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(HexFormat.of().parseHex(secretHex), "HmacSHA256"));
    String signed = timestampMs + "." + nonce + ".cmd2:" + room + ":" + action + ":" + hash;
    if (!hex(mac.doFinal(bytes(signed))).equals(string(f.get("signatureHex")))) return 401;
    if (Math.abs(System.currentTimeMillis() - timestampMs) > 5 * 60 * 1000) return 401;
    if (!seenNonces.add(nonce)) return 409;
    String line = action + " " + payload;
    accepted.add(line);
    System.out.println(line);
    return 200;
  }

  private static byte[] bytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  private static String hex(byte[] b) {
    return HexFormat.of().formatHex(b);
  }

  /** The top-level members of a JSON object, each value as its raw text (strings keep quotes). */
  private static Map<String, String> fields(String json) {
    Map<String, String> out = new HashMap<>();
    int i = json.indexOf('{') + 1;
    while (true) {
      while (" \t\r\n,".indexOf(json.charAt(i)) >= 0) i++;
      if (json.charAt(i) == '}') return out;
      int keyEnd = end(json, i);
      String key = string(json.substring(i, keyEnd));
      i = json.indexOf(':', keyEnd) + 1;
      while (" \t\r\n".indexOf(json.charAt(i)) >= 0) i++;
      int valueEnd = end(json, i);
      out.put(key, json.substring(i, valueEnd));
      i = valueEnd;
    }
  }

  /** Index just past the JSON value that starts at i. */
  private static int end(String s, int i) {
    char c = s.charAt(i);
    if (c == '"') {
      for (i++; s.charAt(i) != '"'; i++) if (s.charAt(i) == '\\') i++;
      return i + 1;
    }
    if (c == '{' || c == '[') {
      for (int depth = 0; ; i++) {
        c = s.charAt(i);
        if (c == '"') i = end(s, i) - 1;
        else if (c == '{' || c == '[') depth++;
        else if ((c == '}' || c == ']') && --depth == 0) return i + 1;
      }
    }
    while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
    return i;
  }

  /** A raw JSON string's text with its escapes resolved; anything else is not a string. */
  private static String string(String raw) {
    if (raw == null || raw.length() < 2 || raw.charAt(0) != '"') throw new IllegalArgumentException(raw);
    StringBuilder b = new StringBuilder();
    for (int i = 1; i < raw.length() - 1; i++) {
      char c = raw.charAt(i);
      if (c == '\\') {
        c = raw.charAt(++i);
        if (c == 'u') {
          c = (char) Integer.parseInt(raw.substring(i + 1, i + 5), 16);
          i += 4;
        } else {
          int k = "bfnrt".indexOf(c);
          if (k >= 0) c = "\b\f\n\r\t".charAt(k);
        }
      }
      b.append(c);
    }
    return b.toString();
  }
}
