/*
 * Writes values keyed by FieldDescriptor, with int and long variants; each returns a ValueSink,
 * allowing chained calls.
 */
package app.encoding;

import java.io.IOException;

public interface ValueSink {
    ValueSink add(FieldDescriptor fieldDescriptor, Object value) throws IOException;

    ValueSink addInt(FieldDescriptor fieldDescriptor, int value) throws IOException;

    ValueSink addLong(FieldDescriptor fieldDescriptor, long value) throws IOException;
}
