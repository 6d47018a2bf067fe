package com.evdedex.infra.messaging_ui.fragment;

/**
 * Actions of the satisfaction survey shown in feedback mode.
 */
public interface IFeedbackActions {
}
