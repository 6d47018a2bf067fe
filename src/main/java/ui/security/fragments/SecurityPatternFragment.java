/*
 * Runs a two-step pattern setup: the user draws a pattern, which is checked for length and against
 * a list of common patterns, then draws it again to confirm before the host activity is told. The
 * entry and confirm listeners are swapped on the same PatternLockView to move between the steps,
 * and both read the first pattern from mPattern. The views and the common-pattern list are set up
 * in onViewCreated, which runs before onActivityCreated, so a saved pattern can be re-checked
 * there.
 */
package ui.security.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtero.R;

import java.util.List;

import ui.security.custom_views.listener.PatternLockViewListener;
import ui.security.custom_views.pattern.PatternLockView;
import ui.security.custom_views.utils.PatternLockUtils;
import ui.security.interfaces.OnSecurityConfirmedListener;

import util.PatternUtils;

public class SecurityPatternFragment extends Fragment {

  public static final String TAG = "SecurityPatternFragment";
  /**
   * Bundle key for the first drawn pattern; the saved value may be a rejected pattern, because it
   * is validated again on restore.
   */
  public static final String INITIAL_PATTERN_COMPLETE = "INITIAL_PATTERN_COMPLETE";
  private PatternLockView mPatternLockView;
  private TextView mPatternLockTextView;
  private PatternLockViewListener mPatternLockViewListener;
  private PatternLockViewListener mPatternLockViewConfirmListener;
  private List<String> mCommonPatternsList;
  /**
   * String form of the first pattern; it stays set after a rejected or mismatched attempt until
   * the next first draw overwrites it.
   */
  private String mPattern;
  private OnSecurityConfirmedListener mCallback;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_security_pattern, container, false);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setRetainInstance(true);
    // The whole validation is run again rather than trusting the saved value, so a too-short or
    // common pattern shows its error again and only an accepted one brings back the confirm step.
    if (savedInstanceState != null) {
      mPattern = savedInstanceState.getString(INITIAL_PATTERN_COMPLETE);
      if (mPattern != null && !mPattern.isEmpty()) {
        initialPatternComplete();
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString(INITIAL_PATTERN_COMPLETE, mPattern);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The listeners are built before the view is looked up, so mPatternLockViewListener is
    // non-null when attached; the confirm listener is attached later by initialPatternComplete.
    initPatternListener();
    initConfirmPatternListener();
    mPatternLockView = view.findViewById(R.id.patternLockViewSecurity);
    mPatternLockTextView = view.findViewById(R.id.patternLockTextViewSecurity);
    mPatternLockView.addPatternLockListener(mPatternLockViewListener);
    mCommonPatternsList = PatternUtils.transformCommonPatterns(
        PatternUtils.loadCommonPatternsArray(getActivity()));
  }

  private void initPatternListener() {
    mPatternLockViewListener = new PatternLockViewListener() {
      @Override
      public void onStarted() {
      }

      @Override
      public void onProgress(List<PatternLockView.Dot> progressPattern) {
      }

      @Override
      public void onComplete(List<PatternLockView.Dot> pattern) {
        mPattern = PatternLockUtils.patternToString(mPatternLockView, pattern);
        initialPatternComplete();
      }

      @Override
      public void onCleared() {
      }
    };
  }

  private void initConfirmPatternListener() {
    mPatternLockViewConfirmListener = new PatternLockViewListener() {
      @Override
      public void onStarted() {
      }

      @Override
      public void onProgress(List<PatternLockView.Dot> progressPattern) {
      }

      @Override
      public void onComplete(List<PatternLockView.Dot> pattern) {
        // mPattern is non-null here because this listener is only attached after
        // initialPatternComplete has read its length.
        if (mPattern.equals(PatternLockUtils.patternToString(mPatternLockView, pattern))) {
          mCallback.onLoginMethodConfirmed("pattern",
              PatternLockUtils.patternToString(mPatternLockView, pattern));
        } else {
          // On a mismatch the drawing is cleared and the entry listener is reattached, so the next
          // pattern drawn starts the setup over as a new first pattern.
          mPatternLockTextView.setText(R.string.patterns_dont_match);
          mPatternLockTextView
              .setTextColor(ContextCompat.getColor(getActivity(), R.color.error_color));
          mPatternLockView.clearPattern();
          mPatternLockView.removePatternLockListener(mPatternLockViewConfirmListener);
          mPatternLockView.addPatternLockListener(mPatternLockViewListener);
        }
      }

      @Override
      public void onCleared() {
      }
    };
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity is cast, so an activity that does not implement
    // OnSecurityConfirmedListener throws ClassCastException here.
    mCallback = (OnSecurityConfirmedListener) getActivity();
  }

  private void initialPatternComplete() {
    mPatternLockView.clearPattern();
    // Only the string's length is compared with 4, the same number put into the message; a
    // 3-character string shows the short error and leaves the entry listener attached so the user
    // can draw again.
    if (mPattern.length() < 4) {
      mPatternLockTextView.setText(String.format(getActivity().getResources()
          .getString(R.string.pattern_short_error), String.valueOf(4)));
      mPatternLockTextView
          .setTextColor(ContextCompat.getColor(getActivity(), R.color.error_color));
    } else {
      // A pattern that passes the length check but matches a common pattern also keeps the entry
      // listener, so only a pattern passing both checks reaches the confirm step.
      if (PatternUtils.verifyCommonPattern(mCommonPatternsList, mPattern)) {
        mPatternLockTextView.setText(R.string.pattern_insecure);
        mPatternLockTextView
            .setTextColor(ContextCompat.getColor(getActivity(), R.color.error_color));
      } else {
        mPatternLockTextView.setText(R.string.confirm_pattern);
        mPatternLockTextView
            .setTextColor(ContextCompat.getColor(getActivity(), R.color.traceNormalColor));
        mPatternLockView.removePatternLockListener(mPatternLockViewListener);
        mPatternLockView.addPatternLockListener(mPatternLockViewConfirmListener);
      }
    }
  }


}
