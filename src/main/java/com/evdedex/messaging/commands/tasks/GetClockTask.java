/*
 * Measures how far the brand's clock is from this device's with one GetClock round trip over the
 * chat socket. It hands that offset to the connection controller and then ends the task.
 */
package com.evdedex.messaging.commands.tasks;

import com.evdedex.api.request.GetClock;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.SocketTaskType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the service for its clock and keeps how far this device's clock is from it.
 */
public class GetClockTask extends BaseAmsSocketConnectionTask {

    private final Messaging mController;

    public GetClockTask(Messaging controller) {
        mController = controller;
    }

    @Override
    public void execute() {
        // The send time is taken before sending, so the round trip brackets the moment the service
        // read its clock.
        final long sentAt = System.currentTimeMillis();
        SocketManager.getInstance().send(new TaskRequest<GetClock.Response>(mController.mAccountsController.getConnectionUrl(mBrandId),
                new GetClock(), GetClock.Response.GET_CLOCK_RESPONSE_TYPE, SocketTaskType.GET_CLOCK) {
            @Override
            protected GetClock.Response parseResponse(JSONObject response) throws JSONException {
                return new GetClock.Response(response);
            }

            @Override
            protected void onResponse(GetClock.Response response) {
                long now = System.currentTimeMillis();
                // The service time is compared with the midpoint of the send and receive times.
                // For example, sent at 1000, answered at 1200 and service time 1500 gives 1500 -
                // 1100 = 400 ms ahead.
                mController.mConnectionController.setClockDiff(mBrandId, response.getBody().currentTime - (sentAt + now) / 2);
                mCallback.onTaskSuccess();
            }
        });
    }
}
