package app.ui.widgets;

import java.util.LinkedList;

/** What a screen hears back from the ContentLoaderTask that it started. */
public interface TaskCallback {
    /** The task's result, on the UI thread. */
    void processFinish(LinkedList result);

    /** A progress text, such as "40%", from any thread. */
    void updateStatus(String status);
}
