/*
 * Converts java.sql.Date values to and from text in the pattern "MMM d, yyyy". FACTORY hands out a
 * fresh adapter only for exactly java.sql.Date. Reading turns the parsed java.util.Date into a
 * java.sql.Date by its millisecond value, and reading and writing both lock on the adapter because
 * the shared SimpleDateFormat is not thread-safe.
 */
package sql;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import m5.n_2;
import m5.o_2;

/** Adapt a SQL date. TypeAdapter returns a {@link java.sql.Date} object.*/
final class SqlDateAdapter extends n_2<Date> {

  static final o_2 FACTORY = new o_2() {
    @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
    @Override public <T> n_2<T> a(m5.d_2 gson, t5.a_2<T> typeToken) {
      // Compared with ==, so a subclass of java.sql.Date gets null.
      return typeToken.c() == Date.class ? (n_2<T>) new SqlDateAdapter() : null;
    }
  };

  /**
   * No locale is given, so month names follow the default locale.
   */
  private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

  private SqlDateAdapter() {
  }

  @Override public void d(u5.c_2 out, Date value) throws IOException {
    write(out, value);
  }

  @Override public Date b(u5.a_2 in) throws IOException {
    // When s0() returns the NULL constant, o0() is called and null is returned without parsing.
    if (in.s0() == u5.b_2.NULL) {
      in.o0();
      return null;
    }
    String s = in.q0();
    try {
      java.util.Date utilDate;
      synchronized (this) {
        utilDate = format.parse(s);
      }
      return new Date(utilDate.getTime());
    } catch (ParseException e) {
      throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Date; at path " + in.B(), e);
    }
  }

  public void write(u5.c_2 out, Date value) throws IOException {
    if (value == null) {
      out.P();
      return;
    }
    String dateString;
    synchronized (this) {
      dateString = format.format(value);
    }
    out.v0(dateString);
  }
}
