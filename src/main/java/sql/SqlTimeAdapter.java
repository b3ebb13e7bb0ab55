/*
 * Converts java.sql.Time values to and from text using one SimpleDateFormat per adapter instance.
 * FACTORY creates an adapter only when the requested class is exactly java.sql.Time. Parsing and
 * formatting both lock on the adapter, since SimpleDateFormat is not thread-safe; a null value is
 * written through out.P(), and a parse failure becomes a JsonSyntaxException naming the text and
 * in.B().
 */
package sql;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import m5.n_2;
import m5.o_2;

/** Adapt a SQL time. TypeAdapter returns a {@link java.sql.Time} object.*/
final class SqlTimeAdapter extends n_2<Time> {

  static final o_2 FACTORY = new o_2() {
    @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
    @Override public <T> n_2<T> a(m5.d_2 gson, t5.a_2<T> typeToken) {
      return typeToken.c() == Time.class ? (n_2<T>) new SqlTimeAdapter() : null;
    }
  };

  private final DateFormat format = new SimpleDateFormat("");

  private SqlTimeAdapter() {
  }

  @Override public void d(u5.c_2 out, Time value) throws IOException {
    write(out, value);
  }

  @Override public Time b(u5.a_2 in) throws IOException {
    if (in.s0() == u5.b_2.NULL) {
      in.o0();
      return null;
    }
    String s = in.q0();
    try {
      // The Time is built inside the lock from the parsed value's milliseconds.
      synchronized (this) {
        java.util.Date date = format.parse(s);
        return new Time(date.getTime());
      }
    } catch (ParseException e) {
      throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Time; at path "
          + in.B(), e);
    }
  }

  public void write(u5.c_2 out, Time value) throws IOException {
    if (value == null) {
      out.P();
      return;
    }
    String timeString;
    synchronized (this) {
      timeString = format.format(value);
    }
    out.v0(timeString);
  }
}
