// Stand-in for Answers' CustomEvent (the Fabric SDK is not served): an event with its own name.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent {
    public CustomEvent(String eventName) {
        super(eventName);
    }
}
