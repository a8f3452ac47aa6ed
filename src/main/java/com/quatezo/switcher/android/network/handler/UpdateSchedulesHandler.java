/*
 * Sends one batch of schedule changes for the active switch as a JSON ScheduleCrudRequest: an
 * optional add, an optional update and any number of deletes. On success, SwitchManager's
 * schedules are set to the event list the server returns. The request body is built once in the
 * constructor; doRequest only serialises and sends it.
 */
package com.quatezo.switcher.android.network.handler;

import android.content.Context;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.CwcHttpRequest;
import com.quatezo.switcher.android.network.CwcParserGson;
import com.quatezo.switcher.android.network.CwcRequestHandler;
import com.quatezo.switcher.android.network.request.ScheduleCrudRequest;
import com.quatezo.switcher.android.network.response.GetSchedulesResponse;
import com.quatezo.switcher.android.service.Schedule;
import com.quatezo.switcher.android.service.SwitchManager;
import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

public class UpdateSchedulesHandler extends BaseSwitchOperationNetworkHandler<GetSchedulesResponse> {

	private ScheduleCrudRequest mRequest;
	
	
	public UpdateSchedulesHandler(Context context, NetworkHandlerListener networkHandlerListener, Schedule toAdd , Schedule toUpdate , List<Schedule> toDelete) {
		super(context, networkHandlerListener);
		
		List<ScheduleCrudRequest.ScheduleDetails> details = createScheduleDetailsList(toAdd , toUpdate , toDelete);
		// The app token and active switch token are read here, at construction, so a switch change
		// made before doRequest runs does not reach the request.
		mRequest = new ScheduleCrudRequest(getAppToken() , getActiveSwitchToken() , details);
		
	}

	private List<ScheduleCrudRequest.ScheduleDetails> createScheduleDetailsList(Schedule toAdd, Schedule toUpdate, List<Schedule> toDelete) {
		// Entries are ordered add, update, then deletes. For example, toAdd A, toUpdate null and
		// toDelete [B, C] give [add A, delete B, delete C]; all nulls give an empty list.
		List<ScheduleCrudRequest.ScheduleDetails> result = new LinkedList<ScheduleCrudRequest.ScheduleDetails>();
		
		if(toAdd != null)
			result.add(ScheduleCrudRequest.ScheduleDetails.createScheduleDetailsToAdd(toAdd));

		if(toUpdate != null)
			result.add(ScheduleCrudRequest.ScheduleDetails.createScheduleDetailsToUpdate(toUpdate));

		if(toDelete != null)
			for(Schedule schedule : toDelete)
				result.add(ScheduleCrudRequest.ScheduleDetails.createScheduleDetailsToDelete(schedule.getEventId().longValue()));

		return result;
	
	}

	@Override
	protected CwcRequestHandler<GetSchedulesResponse> createRequestHandler() {
		return new CwcRequestHandler<GetSchedulesResponse>(new CwcParserGson<GetSchedulesResponse>(GetSchedulesResponse.class), new CwcBaseRequestHandlerListener(){
			@Override
			public void doOnSuccessfulResponse(Object sender, GetSchedulesResponse model) {
				SwitchManager.getInstance().setSchedules(model.events);
			}});
	}

	@Override
	protected void doRequest() {
		Gson gson = new Gson();
		mCwcRequestHandler.doRequest(getFullUrl(R.string.server_api_update_schedule), gson.toJson(mRequest), null, new CwcHttpRequest());
	}
	
	@Override
	protected boolean validateBeforePerform() {
		return super.validateBeforePerform() && validateActiveSwitchOnline();
	}

}
