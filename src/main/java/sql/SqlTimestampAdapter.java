/*
 * Handles java.sql.Timestamp by delegating to the java.util.Date adapter returned by
 * gson.k(Date.class), created only when the requested class is exactly Timestamp. Reading converts
 * the delegate's result to a Timestamp by milliseconds, keeping null as null. Writing passes the
 * Timestamp straight to the delegate, which compiles because Timestamp extends java.util.Date.
 */
package sql;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

import m5.n_2;
import m5.o_2;

/** Adapt a SQL timestamp.
 * Returns a {@link java.sql.Timestamp} object. */
class SqlTimestampAdapter extends n_2<Timestamp> {

  static final o_2 FACTORY = new o_2() {
    @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
    @Override public <T> n_2<T> a(m5.d_2 gson, t5.a_2<T> typeToken) {
      if (typeToken.c() != Timestamp.class) {
        return null;
      }

      final n_2<Date> dateTypeAdapter = gson.k(Date.class);
      return (n_2<T>) new SqlTimestampAdapter(dateTypeAdapter);
    }
  };

  private final n_2<Date> dateAdapter;

  private SqlTimestampAdapter(n_2<Date> dateAdapter) {
    this.dateAdapter = dateAdapter;
  }

  @Override public void d(u5.c_2 out, Timestamp value) throws IOException {
    write(out, value);
  }

  @Override public Timestamp b(u5.a_2 in) throws IOException {
    Date date = dateAdapter.b(in);
    return date != null ? new Timestamp(date.getTime()) : null;
  }

  public void write(u5.c_2 out, Timestamp value) throws IOException {
    dateAdapter.d(out, value);
  }
}
