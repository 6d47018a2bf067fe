/*
 * Shows a pattern lock and reports the drawn pattern, as a string, to the host activity. If the
 * user chooses normal login, it reports the "pattern" method as failed instead. Only a completed
 * pattern is acted on; start, progress and clear events do nothing. The host calls
 * resetPatternLockView to clear the grid, for example after a rejected attempt.
 */
package ui.auth.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valtero.R;

import java.util.List;

import ui.auth.interfaces.OnSecurityCompletedListener;
import ui.auth.interfaces.OnSecurityFailedListener;
import ui.security.custom_views.listener.PatternLockViewListener;
import ui.security.custom_views.pattern.PatternLockView;
import ui.security.custom_views.utils.PatternLockUtils;

public class AuthPatternFragment extends Fragment {
    public static final String TAG = "AuthPatternFragment";
    private PatternLockViewListener mPatternLockViewListener;
    private OnSecurityCompletedListener completedCallback;
    private PatternLockView mPatternLockView;
    private Button normalLogin;

    private TextView mPatternLockTextView;
    private OnSecurityFailedListener failedCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auth_pattern, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPatternLockViewListener = new PatternLockViewListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {
            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                // The drawn dots are turned into a string by PatternLockUtils using this view, and
                // that string is what the host receives as the password.
                String password = PatternLockUtils.patternToString(mPatternLockView, pattern);
                completedCallback.onLoginMethodCompleted("pattern", password);
            }

            @Override
            public void onCleared() {
            }
        };

        mPatternLockView = view.findViewById(R.id.patternLockViewAuth);
        // The listener is built above before it is registered here, so completion events reach the
        // host from the first pattern.
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);

        normalLogin = view.findViewById(R.id.authPatternNormalLogIn);
        normalLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failedCallback.onLoginMethodFailed("pattern");
            }
        });


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both interfaces, or these casts throw
        // ClassCastException on attach.
        completedCallback = (OnSecurityCompletedListener) getActivity();
        failedCallback = (OnSecurityFailedListener) getActivity();
    }

    public void resetPatternLockView() {
        // Only the drawn pattern is cleared; the listener stays registered, so the next completed
        // pattern is reported again. It needs onViewCreated to have run, since mPatternLockView is
        // null before then.
        mPatternLockView.clearPattern();

    }
}
