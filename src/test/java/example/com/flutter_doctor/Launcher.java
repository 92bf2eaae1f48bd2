/*
 * Each message line is turned into a plain channel delivery, a platform view creation, or a
 * MethodCall delivered through the AppTestBase helpers. After each line the main looper runs until
 * the app goes quiet. The reply is then printed, with an Object[] reply printed as an error. After
 * it come only the messages to Dart that are new since the previous line, found by comparing
 * against the count already printed. JSON arguments are converted to plain Java maps, lists, byte
 * arrays and values before delivery.
 */
package example.com.flutter_doctor;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Starts the app as Android does (Robolectric, from the manifest), then plays the Dart UI from the file of
 * messages named by -Dmessages, one a line ('#' starts a comment):
 * <pre>
 *   CHANNEL JSON                  a message on a channel
 *   view TYPE ID                  the Dart UI shows a platform view
 *   call CHANNEL METHOD [JSON]    a call on a method channel
 * </pre>
 * {"$bytes": "Base64"} in the JSON stands for bytes. It prints each reply and every message that the app
 * sends to Dart. Run on demand, not in the test run:
 * mvn test -Dtest=Launcher -Dmessages=src/test/java/example/com/flutter_doctor/example-messages.txt
 */
public class Launcher extends AppTestBase {
  @Test
  public void run() throws Exception {
    int printed = 0;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      System.out.println("> " + line);
      // The line is split into at most three words so the JSON tail keeps its inner spaces; "call
      // chan m {\"a\": 1}" gives call, chan and "m {\"a\": 1}".
      String[] words = line.split(" ", 3);
      CompletableFuture<Object> reply = null;
      if (words[0].equals("view")) {
        // A view creation has no reply, so reply stays null and only the messages sent to Dart are
        // printed.
        activity.getFlutterEngine().getPlatformViewsController()
            .createView(words[1], Integer.parseInt(words[2]), null);
      } else if (words[0].equals("call")) {
        // Splits the method name from optional JSON arguments; nextValue accepts any JSON value,
        // not only objects.
        String[] call = words[2].split(" ", 2);
        Object arguments = call.length > 1 ? toJava(new JSONTokener(call[1]).nextValue()) : null;
        reply = deliver(words[1], new MethodCall(call[0], arguments));
      } else {
        // A plain message must be a JSON object; the text after the channel word is parsed with
        // its leading space.
        reply = deliver(words[0], toJava(new JSONObject(line.substring(words[0].length()))));
      }
      waitForWork(reply, printed);
      if (reply != null) {
        // A reply still missing after the wait prints as (none); an Object[] reply is treated as
        // an error and printed element by element.
        Object value = reply.isDone() ? reply.join() : "(none)";
        System.out.println("  reply: " + (value instanceof Object[] ? "error " + Arrays.toString((Object[]) value) : value));
      }
      List<Map.Entry<String, Object>> sent = dart.sent();
      // Starting the sublist at printed skips messages already shown for earlier lines.
      for (Map.Entry<String, Object> message : sent.subList(printed, sent.size())) {
        System.out.println("  sent on " + message.getKey() + ": " + message.getValue());
      }
      printed = sent.size();
    }
  }

  /** Runs the main looper until a reply or a message to Dart has come and a second has passed quietly, or 5 s. */
  private void waitForWork(CompletableFuture<Object> reply, int sentBefore) throws InterruptedException {
    long start = System.currentTimeMillis();
    long lastNews = start;
    int sent = sentBefore;
    boolean heard = false;
    // The wait ends at 5 s, or once something has been heard and more than a second has passed
    // since the last news. A reply at 0.3 s with no messages ends it near 1.3 s; with nothing
    // heard it runs the full 5 s.
    while (System.currentTimeMillis() - start < 5000 && !(heard && System.currentTimeMillis() - lastNews > 1000)) {
      runMainLooper();
      // A finished reply counts as news only if nothing was heard before it, while every change in
      // the sent count counts and restarts the quiet second.
      if (dart.sent().size() != sent || (reply != null && reply.isDone() && !heard)) {
        sent = dart.sent().size();
        lastNews = System.currentTimeMillis();
        heard = true;
      }
      Thread.sleep(50);
    }
  }

  private static Object toJava(Object json) throws Exception {
    if (json instanceof JSONObject) {
      JSONObject object = (JSONObject) json;
      // Only a one-key object with $bytes becomes a byte[]; a $bytes object with other keys stays
      // a map.
      if (object.length() == 1 && object.has("$bytes")) {
        return Base64.getDecoder().decode(object.getString("$bytes"));
      }
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, toJava(object.get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) {
        list.add(toJava(((JSONArray) json).get(i)));
      }
      return list;
    }
    // JSONObject.NULL becomes null; strings, numbers and booleans pass through as parsed, for
    // example 1 as Integer and 1.5 as Double.
    return json == JSONObject.NULL ? null : json;
  }
}
