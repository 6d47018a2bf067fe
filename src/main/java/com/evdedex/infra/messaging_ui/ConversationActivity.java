/*
 * Shows one brand's conversation. onCreate reads the brand id and read-only flag from the intent
 * that createIntent builds, sets up the toolbar and its menu, and adds the conversation fragment.
 * Menu clicks go through onAction, which picks a dialog for each item. The fragment reports
 * feedback, survey and secure-form changes through the callbacks, and the activity passes them to
 * the toolbar. The toolbar is paused and resumed together with the activity.
 */
package com.evdedex.infra.messaging_ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evdedex.infra.messaging_ui.dialog.ClearHistoryConfirmationDialog;
import com.evdedex.infra.messaging_ui.dialog.ConversationIsActiveWarningDialog;

import com.evdedex.infra.messaging_ui.fragment.ConversationFragment;
import com.evdedex.infra.messaging_ui.fragment.ConversationFragmentCallbacks;
import com.evdedex.infra.messaging_ui.fragment.IFeedbackActions;
import com.evdedex.infra.messaging_ui.toolbar.LPToolBar;
import com.evdedex.infra.messaging_ui.uicomponents.MessagingUIUtils;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.MessagingFactory;

/**
 * The conversation screen EvdeDex.showConversation opens: the toolbar over the conversation
 * fragment of one brand; the toolbar's overflow opens the conversation's action dialogs.
 */
public class ConversationActivity extends AppCompatActivity implements ConversationFragmentCallbacks {

    /**
     * Extra keys shared by createIntent, which writes them, and onCreate and onAction, which read
     * them back.
     */
    private static final String EXTRA_BRAND_ID = "EXTRA_BRAND_ID";
    private static final String EXTRA_READ_ONLY = "EXTRA_READ_ONLY";

    private LPToolBar mToolBar;

    /**
     * Start this screen with the returned intent; readOnly reaches only the fragment, while
     * brandId is used by the toolbar, the fragment and the menu actions.
     */
    public static Intent createIntent(Context context, String brandId, boolean readOnly) {
        return new Intent(context, ConversationActivity.class).putExtra(EXTRA_BRAND_ID, brandId).putExtra(EXTRA_READ_ONLY, readOnly);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lpmessaging_ui_conversation_activity);
        String brandId = getIntent().getStringExtra(EXTRA_BRAND_ID);
        // Kept in a field because the lifecycle methods and the fragment callbacks below all
        // forward to it.
        mToolBar = findViewById(R.id.lpui_toolbar);
        mToolBar.setBrandId(brandId);
        mToolBar.inflateMenu(R.menu.lpmessaging_ui_conversation_menu);
        // Returning onAction's result tells the toolbar whether the item was handled.
        mToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onAction(item.getItemId());
            }
        });
        // On recreation the fragment manager restores the fragment it already holds, so adding one
        // only on a first start keeps a single fragment in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.lpui_conversation_container,
                    ConversationFragment.newInstance(brandId, getIntent().getBooleanExtra(EXTRA_READ_ONLY, false))).commit();
        }
    }

    /**
     * Clear history asks for an ended conversation first; the others go through MessagingUIUtils.
     */
    private boolean onAction(int itemId) {
        // Each click reads the brand id from the intent again and takes the current controller
        // from the factory.
        String brandId = getIntent().getStringExtra(EXTRA_BRAND_ID);
        Messaging controller = MessagingFactory.getInstance().getController();
        MessagingUIUtils utils = new MessagingUIUtils(controller);
        if (itemId == R.id.lpui_menu_clear_history) {
            // The state is checked at click time, so the same menu item shows either the warning
            // or the confirmation, depending on the conversation at that moment.
            if (controller.amsConversations.isConversationActive(brandId)) {
                ConversationIsActiveWarningDialog.getInstance().show(getFragmentManager(), ConversationIsActiveWarningDialog.class.getSimpleName());
            } else {
                ClearHistoryConfirmationDialog.getInstance(brandId).show(getFragmentManager(), ClearHistoryConfirmationDialog.class.getSimpleName());
            }
        } else if (itemId == R.id.lpui_menu_mark_as_urgent) {
            utils.showMarkAsUrgentDialog(this, brandId, brandId);
        } else if (itemId == R.id.lpui_menu_dismiss_urgent) {
            utils.showMarkAsNormalDialog(this, brandId, brandId);
        } else if (itemId == R.id.lpui_menu_resolve) {
            utils.showResolveDialog(this, brandId, brandId);
        } else {
            // Ids not listed here are reported as unhandled.
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mToolBar.onResume();
    }

    @Override
    protected void onPause() {
        // The toolbar is paused before the activity's own pause, the reverse of onResume, where it
        // resumes after super.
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
        // Leaving secure-form mode always restores the default conversation title, not whatever
        // title the toolbar showed before.
        mToolBar.setTitle(active ? formText : getString(R.string.lpmessaging_ui_conversation_title));
    }
}
