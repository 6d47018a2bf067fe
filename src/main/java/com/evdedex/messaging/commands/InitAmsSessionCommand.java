package com.evdedex.messaging.commands;

import com.evdedex.infra.Command;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.InternetConnectionService;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.utils.ThreadPoolExecutor;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.SocketTaskType;
import com.evdedex.messaging.commands.tasks.BaseAmsSocketConnectionCallback;
import com.evdedex.messaging.commands.tasks.BaseAmsSocketConnectionTask;
import com.evdedex.messaging.commands.tasks.GetAgentUserTask;
import com.evdedex.messaging.commands.tasks.GetClockTask;
import com.evdedex.messaging.commands.tasks.GetConsumerUserTask;
import com.evdedex.messaging.commands.tasks.HandlePendingMessagesTask;
import com.evdedex.messaging.commands.tasks.RefreshNotUpdatedConversationsTask;
import com.evdedex.messaging.commands.tasks.SubscribeExConversationsTask;
import com.evdedex.messaging.commands.tasks.UnsubscribeExConversationTask;

import java.util.LinkedList;

/**
 * The class is executing the tasks sequentially.
 */
public class InitAmsSessionCommand implements Command {

    /**
     * Sequential executor for the session start-up tasks. Each task runs only after the previous
     * one reports success, and the first error stops the chain.
     */
    private static final String TAG = InitAmsSessionCommand.class.getSimpleName();

    protected String mBrandId;
    protected ICallback mCallback;


    /**
     * The list is used as a queue. Each execute() pass removes its head, so one instance works
     * through the tasks once and is empty afterwards.
     */
    protected LinkedList<BaseAmsSocketConnectionTask> mTasks = new LinkedList<>();

    protected final Messaging mController;

    /**
     * CTOR
     */
    public InitAmsSessionCommand(Messaging controller, final String brandId,
                                 final ICallback callback) {
        this.mController = controller;
        this.mBrandId = brandId;
        this.mCallback = callback;
        // The order in which initTasks() adds tasks is the order they run. Clock and consumer user
        // come first, and the agent user is fetched last.
        initTasks();
    }

    /**
     * Init all the tasks and add them to the inner list of tasks
     */
    protected void initTasks() {
        // Init GetClockTask
        mTasks.add(new GetClockTask(mController));

        // Init GetConsumerUserTask
        mTasks.add(new GetConsumerUserTask(mController));

        // Unsubscribe closed conversations
        mTasks.add(new UnsubscribeExConversationTask(mController));

        // Send all the pending messages in the db to send
        mTasks.add(new HandlePendingMessagesTask(mController.amsMessages,  mController.amsConversations,mController.mConnectionController));

        // Refresh all the conversations that were not updated
        mTasks.add(new RefreshNotUpdatedConversationsTask(mController));

        // Subscribe to conversations
        mTasks.add(new SubscribeExConversationsTask(mController));

        // Init GetAgentUserTask
        mTasks.add(new GetAgentUserTask(mController));

    }


    /**
     * Executing all the tasks one by one.
     * Sending the request, and waiting for response.
     * if all the tasks are executed, the callback "onSuccess" will be called.
     */
    @Override
    public void execute() {
        // An empty queue means every task succeeded. This branch ends the chain and is the only
        // place onSuccess is called.
        if (mTasks.size() == 0) {
            mCallback.onSuccess(null);
        } else if (InternetConnectionService.isNetworkAvailable()) {
            // With no network, execute() returns without calling either callback, and the
            // remaining tasks stay queued.
            ThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The task is taken off the queue on the pool thread, before it runs, so a
                    // failed task is not retried by a later execute().
                    final BaseAmsSocketConnectionTask task = mTasks.removeFirst();
                    task.setBrandId(mBrandId);

                    task.setCallback(new BaseAmsSocketConnectionCallback() {
                        @Override
                        public void onTaskSuccess() {
                            // On success, execute() is re-entered for the next task, which checks
                            // the network again before continuing.
                            InitAmsSessionCommand.this.execute();
                        }

                        @Override
                        public void onTaskError(SocketTaskType type, Throwable error) {
                            LPMobileLog.d(TAG, type.name() + " failed");
                            // The first failure is reported and the tasks still queued are never
                            // run.
                            mCallback.onError(error);
                        }
                    });

                    task.execute();
                }
            });
        }
    }

}
