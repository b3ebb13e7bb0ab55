/*
 * Publishes the SQL date, time and timestamp factories and type objects only when java.sql.Date
 * can be loaded at runtime. SUPPORTED records that check; when it is false all five other fields
 * stay null, so callers must test SUPPORTED or null before use.
 */
package sql;

import java.sql.Date;
import java.sql.Timestamp;

import m5.o_2;

public abstract class SqlTypeAdapters {

  public static final boolean SUPPORTED;

  static {
    boolean sqlTypesSupported;
    try {
      Class.forName("java.sql.Date");
      sqlTypesSupported = true;
    } catch (ClassNotFoundException e) {
      sqlTypesSupported = false;
    }
    SUPPORTED = sqlTypesSupported;
  }

  public static p5.d_2 DATE_TYPE;
  public static p5.d_2 TIMESTAMP_TYPE;
  public static o_2 DATE_FACTORY;
  public static o_2 TIME_FACTORY;
  public static o_2 TIMESTAMP_FACTORY;

  static {
    if (SUPPORTED) {
      DATE_TYPE = new p5.d_2<Date>(Date.class) {
      };
      TIMESTAMP_TYPE = new p5.d_2<Timestamp>(Timestamp.class) {
      };
      DATE_FACTORY = SqlDateAdapter.FACTORY;
      TIME_FACTORY = SqlTimeAdapter.FACTORY;
      TIMESTAMP_FACTORY = SqlTimestampAdapter.FACTORY;
    } else {
      DATE_TYPE = null;
      TIMESTAMP_TYPE = null;
      DATE_FACTORY = null;
      TIME_FACTORY = null;
      TIMESTAMP_FACTORY = null;
    }
  }

}
