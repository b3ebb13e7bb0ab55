/*
 * Unit of work that exposes run and a getter for its Result2 output.
 */
package app.sink;

import app.result.Result2;

public interface Task {
    Result2 getOutput();
    void run();
}
