package com.evdedex.infra;

/**
 * How the conversation screen is opened: for which campaign, and whether input is allowed.
 */
public class ConversationViewParams {

    private CampaignInfo mCampaignInfo;
    /**
     * Defaults to false, so input is allowed unless set.
     */
    private boolean mReadOnlyMode;

    /**
     * Returns this so calls can chain; setReadOnlyMode does not.
     */
    public ConversationViewParams setCampaignInfo(CampaignInfo campaignInfo) {
        mCampaignInfo = campaignInfo;
        return this;
    }

    public CampaignInfo getCampaignInfo() {
        return mCampaignInfo;
    }

    public boolean isReadOnlyMode() {
        return mReadOnlyMode;
    }

    public void setReadOnlyMode(boolean readOnlyMode) {
        mReadOnlyMode = readOnlyMode;
    }
}
