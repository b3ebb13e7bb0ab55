/*
 * Wraps a delegate sink so that an IOException from writing, flushing or closing goes to onError
 * instead of being thrown. The first failure sets failed, and later writes call skip on the source
 * instead of reaching the delegate. flush and close still call the delegate after a failure.
 */
package app.cache2;

import a8.Z_2;
import a8.e;
import a8.m_2;

import e6.l_2;

import java.io.IOException;

public final class FaultHidingSink extends m_2 {
    private final l_2 onError;
    /**
     * Set by any caught IOException and never cleared.
     */
    private boolean failed;

    public FaultHidingSink(Z_2 delegate, l_2 onError) {
        super(delegate);
        this.onError = onError;
    }

    @Override
    public void W(e source, long byteCount) {
        if (this.failed) {
            source.skip(byteCount);
            return;
        }

        try {
            // lets the checked IOException be caught below
            if (false) {
                throw (IOException) null;
            }
            super.W(source, byteCount);
        } catch (IOException ex) {
            this.failed = true;
            this.onError.invoke(ex);
        }
    }

    @Override
    public void flush() {
        try {
            if (false) {
                throw (IOException) null;
            }
            super.flush();
        } catch (IOException ex) {
            this.failed = true;
            this.onError.invoke(ex);
        }
    }

    @Override
    public void close() {
        try {
            if (false) {
                throw (IOException) null;
            }
            super.close();
        } catch (IOException ex) {
            this.failed = true;
            this.onError.invoke(ex);
        }
    }
}
