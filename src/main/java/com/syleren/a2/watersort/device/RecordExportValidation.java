/*
 * Streams a finished JSON export and throws an IOException unless it has the expected shape. The
 * top-level object must hold each of schema, source, collection, parameters, samples and events
 * exactly once with valid content. Each record array must run seq 0 to n-1 with the expected
 * session and count. Unknown keys are skipped, and success is silent.
 */
package com.syleren.a2.watersort.device;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

/** Validates a finished export against the a2-water-sort/2 schema and the expected session and record counts. */
final class RecordExportValidation {
  static void verify(File file, String expectedSession, long expectedSamples, long expectedEvents) throws IOException {
    try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
      // Non-lenient parsing rejects non-standard JSON such as comments or unquoted names.
      reader.setLenient(false);
      boolean schema = false, source = false, collection = false, samples = false, events = false, parameters = false;
      reader.beginObject();
      HashSet<String> top = new HashSet<>();
      while (reader.hasNext()) {
        String name = reader.nextName();
        // Any repeated top-level key fails, even one that is otherwise skipped.
        if (!top.add(name)) throw new IOException("EXPORT_DUPLICATE");
        switch (name) {
          case "schema": schema = "a2-water-sort/2".equals(reader.nextString()); break;
          case "source": source = "human_a2_device_input".equals(reader.nextString()); break;
          case "collection": collection = collection(reader, expectedSession, expectedSamples, expectedEvents); break;
          case "parameters":
            // For parameters, only the object type is checked; its contents are skipped.
            parameters = reader.peek() == JsonToken.BEGIN_OBJECT;
            reader.skipValue();
            break;
          case "samples":
            records(reader, expectedSession, expectedSamples); samples = true; break;
          case "events":
            records(reader, expectedSession, expectedEvents); events = true; break;
          default: reader.skipValue();
        }
      }
      reader.endObject();
      // After the closing brace nothing else may follow, and every required key must have been
      // seen and accepted.
      if (reader.peek() != JsonToken.END_DOCUMENT || !schema || !source || !collection
          || !samples || !events || !parameters) throw new IOException("EXPORT_INVALID");
    }
  }

  private static boolean collection(JsonReader reader, String session, long samples, long events) throws IOException {
    reader.beginObject();
    boolean id = false, format = false, complete = false, sampleCount = false, eventCount = false;
    HashSet<String> names = new HashSet<>();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (!names.add(name)) throw new IOException("EXPORT_DUPLICATE");
      switch (name) {
        // nextString throws if sessionId is not a string, so a wrong type fails rather than
        // reading as false.
        case "sessionId": id = session.equals(reader.nextString()); break;
        case "format": format = "single-file".equals(reader.nextString()); break;
        // complete must be the literal true; false leaves the collection invalid.
        case "complete": complete = reader.nextBoolean(); break;
        case "sampleCount": sampleCount = reader.nextLong() == samples; break;
        case "eventCount": eventCount = reader.nextLong() == events; break;
        default: reader.skipValue();
      }
    }
    reader.endObject();
    return id && format && complete && sampleCount && eventCount;
  }

  private static void records(JsonReader reader, String session, long expected) throws IOException {
    long count = 0;
    reader.beginArray();
    while (reader.hasNext()) {
      long sequence = -1;
      String record = null;
      boolean seen = false, sessionSeen = false;
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        // Only seq and sessionId are read, each at most once per record; other fields are skipped.
        if (name.equals("seq")) {
          if (seen) throw new IOException("EXPORT_DUPLICATE");
          sequence = reader.nextLong(); seen = true;
        } else if (name.equals("sessionId")) {
          if (sessionSeen) throw new IOException("EXPORT_DUPLICATE");
          record = reader.nextString(); sessionSeen = true;
        } else reader.skipValue();
      }
      reader.endObject();
      // A record with seq 0, 1, then 3 fails at the third, since count is 2. A missing seq stays
      // -1 and a missing sessionId stays null, and both fail.
      if (sequence != count || !session.equals(record)) throw new IOException("EXPORT_RECORD_GAP");
      // The check stops as soon as the array holds more records than expected instead of reading
      // the rest.
      if (++count > expected) throw new IOException("EXPORT_RECORD_GAP");
    }
    reader.endArray();
    // Too few records are reported here with a different code from gaps.
    if (count != expected) throw new IOException("EXPORT_COUNT");
  }
}
