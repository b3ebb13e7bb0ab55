/*
 * Abstract activity base that holds two constants and adds no behaviour.
 */
package R;

public abstract class SplashBase extends AppBaseActivity {
    public static final int initialIndex = 0;
    private static final Long timeoutMillis = 7000L;
}
