// Stand-in for Answers' LoginEvent (the Fabric SDK is not served).
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent {
    public LoginEvent() {
        super("login");
    }
}
