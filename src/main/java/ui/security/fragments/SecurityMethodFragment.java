package ui.security.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valtero.R;

import domain.jurisdiction.JurisdictionIdentifier;

import ui.GameWrapperApplication;
import ui.auth.domain.LoginMethods;
import ui.security.interfaces.OnSwitchTrueListener;

import util.FingerprintUtils;
import util.Utils;

/**
 * The list of login methods, one switch each, on when the method is set up (SSOID prefs
 * "&lt;method&gt;Login"). Only the methods the jurisdiction allows are shown, fingerprint only
 * with a sensor. Flipping a switch tells the activity, which opens the set up or turns the method
 * off. The layout is built in code.
 */
public class SecurityMethodFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final int padding = Utils.dp16(context);
        layout.setPadding(padding, padding, padding, padding);
        // Left empty here, because the switches are added in onViewCreated.
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final LinearLayout layout = (LinearLayout) view;
        final SharedPreferences ssoidPrefs =
                getActivity().getApplicationContext().getSharedPreferences("SSOID", Context.MODE_PRIVATE);
        final LoginMethods loginMethods = LoginMethods.createInstance(GameWrapperApplication
                .getApplicationComponent().provideVerifier(JurisdictionIdentifier.getInstance()));
        // The SDK test comes first, so the M-only checkFingerprintHardware is never called below
        // M.
        final boolean fingerprintHardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && FingerprintUtils.checkFingerprintHardware(getActivity());

        // Switches always appear in the order PIN, pattern, fingerprint, each only when allowed.
        if (loginMethods.isPinVisible()) {
            addSwitch(layout, getString(R.string.setup_pin), OnSwitchTrueListener.SECURITY_METHOD_PIN,
                    ssoidPrefs.getBoolean("pinLogin", false));
        }
        if (loginMethods.isPatternVisible()) {
            addSwitch(layout, getString(R.string.setup_pattern), OnSwitchTrueListener.SECURITY_METHOD_PATTERN,
                    ssoidPrefs.getBoolean("patternLogin", false));
        }
        // Fingerprint needs both the jurisdiction's permission and a sensor. Enrolment is not
        // checked here.
        if (loginMethods.isFingerprintVisible() && fingerprintHardware) {
            addSwitch(layout, getString(R.string.setup_fingerprint), OnSwitchTrueListener.SECURITY_METHOD_FINGERPRINT,
                    ssoidPrefs.getBoolean("fingerprintLogin", false));
        }
    }

    private void addSwitch(LinearLayout layout, String label, final String method, boolean on) {
        final SwitchCompat methodSwitch = new SwitchCompat(layout.getContext());
        methodSwitch.setText(label);
        final int padding = Utils.dp8(layout.getContext());
        methodSwitch.setPadding(0, padding, 0, padding);
        // the stored state is set before the listener, so it reports nothing
        methodSwitch.setChecked(on);
        // The activity is cast on every flip, so it must implement OnSwitchTrueListener. Both on
        // and off are reported.
        methodSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                ((OnSwitchTrueListener) getActivity()).onSwitchChanged(method, isChecked));
        layout.addView(methodSwitch, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
