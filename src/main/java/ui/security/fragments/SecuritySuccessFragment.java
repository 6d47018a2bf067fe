/*
 * Shows the result screen after a login method is turned on or off, built in code rather than from
 * a layout resource. onCreateView creates an empty vertical LinearLayout with 30 dp margins, and
 * initializeView fills it with a title, a message and an OK button whose text depends on the
 * "loginMethod" and turn-off arguments set by newInstance. Pressing OK hands control back to the
 * host activity through OnOKPressedListener.
 */
package ui.security.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtero.R;

import mvp.fragment.BaseFragment;

import ui.security.interfaces.OnOKPressedListener;

import util.Utils;

public class SecuritySuccessFragment extends BaseFragment {

  /**
   * Optional argument key; when it is absent, as with the one-argument newInstance, the screen
   * shows the activated text.
   */
  private static final String EXTRA_METHOD_TURN_OFF = "methodTurnOff";
  private LinearLayout parentLayout;
  private Button mButton;
  private OnOKPressedListener mCallback;

  /**
   * Stores only the method name, so this screen always reports the method as activated.
   */
  public static SecuritySuccessFragment newInstance(String loginMethod) {

    Bundle args = new Bundle();
    args.putString("loginMethod", loginMethod);

    SecuritySuccessFragment fragment = new SecuritySuccessFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Passing true selects the turned-off title with the message hidden; false gives the same screen
   * as the one-argument version.
   */
  public static SecuritySuccessFragment newInstance(String loginMethod, boolean turningOff) {

    Bundle args = new Bundle();
    args.putString("loginMethod", loginMethod);
    args.putBoolean(EXTRA_METHOD_TURN_OFF, turningOff);

    SecuritySuccessFragment fragment = new SecuritySuccessFragment();
    fragment.setArguments(args);
    return fragment;
  }

  int margin;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Must be set before initParentLayout, which reads margin for all four sides; otherwise every
    // margin would be 0.
    margin = (int) Utils.convertDpToPixel(30, getActivity());
    initParentLayout();
    return parentLayout;
  }

  private void initParentLayout() {

    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT
    );
    layoutParams.setMargins(margin, margin, margin, margin);
    parentLayout = new LinearLayout(getActivity());
    parentLayout.setOrientation(LinearLayout.VERTICAL);
    parentLayout.setLayoutParams(layoutParams);


  }

  @Override
  public void initializeView() {
    Bundle extras = this.getArguments();
    final Resources resources = getResources();

    LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    );
    LinearLayout.LayoutParams paramsMessage = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    );

    LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    );

    TextView tvTitle = new TextView(getActivity());
    TextView tvMessage = new TextView(getActivity());

    // The "" default turns a null value into an empty string that matches no case, since switching
    // on a null String would throw NullPointerException; for any unmatched method the title and
    // message stay empty and only the button shows.
    if (extras != null && extras.containsKey("loginMethod")) {
      String method = extras.getString("loginMethod", "");
      // The three cases differ only in the word put into the same two string resources: "PIN",
      // "pattern" or "fingerprint".
      switch (method) {
        case "pinLogin":
          if (extras.containsKey(EXTRA_METHOD_TURN_OFF)) {
            boolean turningOff = extras.getBoolean(EXTRA_METHOD_TURN_OFF);
            if (turningOff) {
              tvTitle.setText(String.format(
                  resources.getString(R.string.your_mobile_pin_has_been_turned_off), "PIN"));
              // GONE takes the message out of the layout, so the button sits directly under the
              // title.
              tvMessage.setVisibility(View.GONE);
              // This break leaves the whole switch, not just the if, so the activated texts below
              // are skipped; newInstance("pinLogin", true) shows only the turned-off title and the
              // button.
              break;
            }
          }
          tvTitle.setText(
              String.format(resources.getString(R.string.your_mobile_pin_has_been_activated),
                  "PIN"));
          tvMessage.setText(String.format(resources.getString(R.string.you_can_now_use_the_code_to_log_in_on_this_device),
              "PIN"));

          break;
        case "patternLogin":
          if (extras.containsKey(EXTRA_METHOD_TURN_OFF)) {
            boolean turningOff = extras.getBoolean(EXTRA_METHOD_TURN_OFF);
            if (turningOff) {
              tvTitle.setText(
                  String.format(resources.getString(R.string.your_mobile_pin_has_been_turned_off),
                      "pattern"));
              tvMessage.setVisibility(View.GONE);
              break;
            }
          }
          tvTitle.setText(
              String.format(resources.getString(R.string.your_mobile_pin_has_been_activated),
                  "pattern"));
          tvMessage.setText(String.format(
              resources.getString(R.string.you_can_now_use_the_code_to_log_in_on_this_device),
              "pattern"));
          break;
        case "fingerprintLogin":
          if (extras.containsKey(EXTRA_METHOD_TURN_OFF)) {
            boolean turningOff = extras.getBoolean(EXTRA_METHOD_TURN_OFF);
            if (turningOff) {
              tvTitle.setText(
                  String.format(resources.getString(R.string.your_mobile_pin_has_been_turned_off),
                      "fingerprint"));
              tvMessage.setVisibility(View.GONE);
              break;
            }
          }
          tvTitle.setText(
              String.format(resources.getString(R.string.your_mobile_pin_has_been_activated),
                  "fingerprint"));
          tvMessage.setText(String.format(
              resources.getString(R.string.you_can_now_use_the_code_to_log_in_on_this_device),
              "fingerprint"));
          break;
      }
    }
    paramsTitle.gravity = Gravity.CENTER_HORIZONTAL;
    tvMessage.setGravity(Gravity.CENTER);
    tvTitle.setLayoutParams(paramsTitle);
    tvMessage.setLayoutParams(paramsMessage);

    mButton = new Button(getActivity());

    paramsButton.topMargin = _30dp;
    mButton.setText(getResources().getString(R.string.ok));
    mButton.setBackground(
        ContextCompat.getDrawable(getActivity(), R.drawable.try_again_button));
    mButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.button_text_color));
    mButton.setLayoutParams(paramsButton);
    paramsButton.gravity = Gravity.CENTER;

    mButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The cast happens on each click rather than in onAttach, so a host that does not
        // implement OnOKPressedListener fails with ClassCastException only when OK is pressed.
        mCallback = (OnOKPressedListener) getActivity();
        mCallback.onOKPressed();
      }
    });

    // The order of these calls sets the vertical stacking: title, then message, then button.
    parentLayout.addView(tvTitle);
    parentLayout.addView(tvMessage);
    parentLayout.addView(mButton);

  }

}
