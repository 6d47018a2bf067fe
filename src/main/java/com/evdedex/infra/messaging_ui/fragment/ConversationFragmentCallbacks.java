/*
 * Declares the hooks that switch feedback mode and secure form mode on or off and that report a
 * submitted survey. Each hook passes along the IFeedbackActions or form text involved.
 */
package com.evdedex.infra.messaging_ui.fragment;

public interface ConversationFragmentCallbacks {

    void setFeedBackMode(boolean active, IFeedbackActions iFeedbackActions);

    void onSurveySubmitted(IFeedbackActions iFeedbackActions);

    void setSecureFormMode(boolean active, String formText);

    /**
     * Its methods ignore every call, for use where no real callbacks are attached.
     */
    class NullConversationFragmentCallbacks implements ConversationFragmentCallbacks {

        @Override
        public void setFeedBackMode(boolean active,
                                    IFeedbackActions iFeedbackActions) {
        }

        @Override
        public void onSurveySubmitted(IFeedbackActions iFeedbackActions) {
        }

        @Override
        public void setSecureFormMode(boolean active, String formText) {
        }
    }

}
