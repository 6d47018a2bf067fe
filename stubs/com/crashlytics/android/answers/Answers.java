// Stand-in for Fabric Answers (the Fabric SDK is not served): one logger per process that keeps
// every event logged to it, in order, so a run or a test can read them back.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {
    private static final Answers INSTANCE = new Answers();
    private final List<AnswersEvent> mEvents = new ArrayList<>();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        log(event);
    }

    public void logSignUp(SignUpEvent event) {
        log(event);
    }

    public void logLogin(LoginEvent event) {
        log(event);
    }

    public void logPurchase(PurchaseEvent event) {
        log(event);
    }

    /**
     * Events are kept in memory only; the real Answers sends them to Fabric.
     */
    private synchronized void log(AnswersEvent event) {
        mEvents.add(event);
    }

    public synchronized List<AnswersEvent> getLoggedEvents() {
        return new ArrayList<>(mEvents);
    }
}
