// Stand-in for Answers' SignUpEvent (the Fabric SDK is not served).
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent {
    public SignUpEvent() {
        super("signUp");
    }
}
