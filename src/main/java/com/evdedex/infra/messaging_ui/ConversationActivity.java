package com.evdedex.infra.messaging_ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evdedex.infra.messaging_ui.fragment.ConversationFragment;
import com.evdedex.infra.messaging_ui.fragment.ConversationFragmentCallbacks;
import com.evdedex.infra.messaging_ui.fragment.IFeedbackActions;
import com.evdedex.infra.messaging_ui.toolbar.LPToolBar;

/**
 * The conversation screen EvdeDex.showConversation opens: the toolbar over the conversation
 * fragment of one brand.
 */
public class ConversationActivity extends AppCompatActivity implements ConversationFragmentCallbacks {

    private static final String EXTRA_BRAND_ID = "EXTRA_BRAND_ID";
    private static final String EXTRA_READ_ONLY = "EXTRA_READ_ONLY";

    private LPToolBar mToolBar;

    public static Intent createIntent(Context context, String brandId, boolean readOnly) {
        return new Intent(context, ConversationActivity.class).putExtra(EXTRA_BRAND_ID, brandId).putExtra(EXTRA_READ_ONLY, readOnly);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lpmessaging_ui_conversation_activity);
        String brandId = getIntent().getStringExtra(EXTRA_BRAND_ID);
        mToolBar = (LPToolBar) findViewById(R.id.lpui_toolbar);
        mToolBar.setBrandId(brandId);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.lpui_conversation_container,
                    ConversationFragment.newInstance(brandId, getIntent().getBooleanExtra(EXTRA_READ_ONLY, false))).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mToolBar.onResume();
    }

    @Override
    protected void onPause() {
        mToolBar.onPause();
        super.onPause();
    }

    @Override
    public void setFeedBackMode(boolean active, IFeedbackActions iFeedbackActions) {
        mToolBar.setFeedBackMode(active, iFeedbackActions);
    }

    @Override
    public void onSurveySubmitted(IFeedbackActions iFeedbackActions) {
        mToolBar.onSurveySubmitted(iFeedbackActions);
    }

    @Override
    public void setSecureFormMode(boolean active, String formText) {
        mToolBar.setTitle(active ? formText : getString(R.string.lpmessaging_ui_conversation_title));
    }
}
