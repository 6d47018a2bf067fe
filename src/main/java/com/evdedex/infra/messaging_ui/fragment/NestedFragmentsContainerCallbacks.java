/*
 * Declares the callbacks that a host of nested fragments receives for a submitted survey,
 * switching secure-form mode, sending a CSAT rating and sliding fragments out. It also provides a
 * nested implementation whose methods all do nothing.
 */
package com.evdedex.infra.messaging_ui.fragment;

/**
 * Callbacks that should be implemented by the container that hosts nested fragments.
 */
public interface NestedFragmentsContainerCallbacks {

    void onSurveySubmitted(String surveyId);

    void setSecureFormMode(boolean state, String title);

    /**
     * The rating arrives with its own maximum, so the host gets the scale along with the score.
     */
    void sendCSAT(int rating, int maxRate);

    void slideOutFragment();

    void slideOutSecureFormFragment();

    /**
     * No-op implementation.
     */
    class NullNestedFragmentsContainerCallbacks implements NestedFragmentsContainerCallbacks {

        @Override
        public void onSurveySubmitted(String surveyId) {
        }

        @Override
        public void setSecureFormMode(boolean state, String title) {
        }

        @Override
        public void sendCSAT(int rating, int maxRate) {
        }

        @Override
        public void slideOutFragment() {
        }

        @Override
        public void slideOutSecureFormFragment() {
        }
    }
}
