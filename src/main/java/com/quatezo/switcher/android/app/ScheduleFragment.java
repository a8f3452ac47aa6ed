/*
 * Shows the active switch's schedules in a list, starting a fetch through SwitchManager when the
 * page is selected and re-reading SwitchManager's cached list after a success, an error or a
 * cancel. Each row shows duration, enabled weekdays, the time range and an on/off switch whose
 * toggle sends an updated copy to the server. A long press starts multi-select, whose delete
 * action sends the chosen schedules for deletion. Tapping a row or the add menu item opens
 * AddOrUpdateScheduleActivity for a result; an OK result is posted to a handler and sent as an add
 * or update request, and the next page selection then skips its reload.
 */
package com.quatezo.switcher.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.handler.BaseNetworkHandler;
import com.quatezo.switcher.android.network.handler.NetworkHandlerListenerQuietWrapper;
import com.quatezo.switcher.android.network.handler.UpdateSchedulesHandler;
import com.quatezo.switcher.android.network.response.BaseResponse;
import com.quatezo.switcher.android.service.Schedule;
import com.quatezo.switcher.android.service.SwitchManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ScheduleFragment extends BaseFragment {
	
	/**
	 * Request code shared by add and edit, so onActivityResult handles both the same way.
	 */
	protected static final int REQ_CODE_UPDATE_SCHEDULE = 0;

	/**
	 * Shows the progress bar before the fetch starts and passes every other callback on to the
	 * fragment's own handlers.
	 */
	private class LoaderNetworkHandler implements BaseNetworkHandler.NetworkHandlerListener {

		@Override
		public void onBeforeRequest(BaseNetworkHandler<?> handler) {
			setContentVisible(false);
		}

		@Override
		public void onSuccessfulResponse(BaseResponse response) {
			ScheduleFragment.this.onSuccessfulResponse(response);
		}

		@Override
		public void onError(String errorTitle, String errorMessage) {
			ScheduleFragment.this.onError(errorTitle, errorMessage);
		}

		@Override
		public void onCancelRequest() {
			ScheduleFragment.this.onCancelRequest();
		}
	}

	public class SchedulesArrayAdapter extends ArrayAdapter<Schedule> {

		private class ViewHolder {

			TextView mDurationText;
			TextView mDayText;
			TextView mTimeIntervalText;
			Switch mStatusSwitch;
		}

		/**
		 * Indexed by Calendar day constants, SUNDAY (1) to SATURDAY (7); index 0 of the array is
		 * not used.
		 */
		private String[] mShortWeekdays;
		
		private LayoutInflater mInflater;

		public SchedulesArrayAdapter(Context context) {
			super(context, android.R.id.text1);
			mShortWeekdays = new SimpleDateFormat().getDateFormatSymbols().getShortWeekdays();
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	
		public void setData(List<Schedule> schedules) {
			// A null list just leaves the adapter empty.
			clear();
			if (schedules != null) {
				addAll(schedules);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only new rows are inflated and have their child views looked up; recycled rows reuse
			// the ViewHolder kept in their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.schedule_item, parent, false);
				ViewHolder viewHolder = createViewHolder(convertView);
				convertView.setTag(viewHolder);
			}
			Schedule schedule = getItem(position);
			fillViews((ViewHolder)convertView.getTag(), schedule);

			return convertView;
		}

		private void fillViews(ViewHolder viewHolder, final Schedule schedule) {
			viewHolder.mDurationText.setText(getContext().getString(R.string.shcedule_item_duration, schedule.getDurationMinutes()));
			long startTimeMillis = schedule.getStartTime().getTime();
			List<String> days = new LinkedList<String>();
			// Example: a schedule enabled for Calendar.MONDAY (2) and Calendar.WEDNESDAY (4) shows
			// the locale's short names for those days joined by ", ".
			for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
				if (schedule.isEnabledForDay(day)) {
					days.add(mShortWeekdays[day]);
				}
			}
			String daysStr = TextUtils.join(", ", days);
			viewHolder.mDayText.setText(daysStr);
			// Only times are shown; for example a start at 08:00 with a 90-minute duration gives a
			// range from 08:00 to 09:30.
			String timeIntrevalStr = DateUtils.formatDateRange(getContext(), new Formatter(Locale.US), startTimeMillis, startTimeMillis + schedule.getDurationMillis(), DateUtils.FORMAT_SHOW_TIME).toString();
			viewHolder.mTimeIntervalText.setText(timeIntrevalStr);
			// The old listener must be removed first: on a recycled row it still points at the
			// previous schedule, and setChecked would fire it and send an update for the wrong
			// schedule.
			viewHolder.mStatusSwitch.setOnCheckedChangeListener(null);
			viewHolder.mStatusSwitch.setChecked(schedule.isEnabled());
			viewHolder.mStatusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The listener captures this row's schedule, so a toggle always updates the
					// schedule now shown in the row.
					updateIsEnabled(schedule, isChecked);
				}
			});
		}

		private ViewHolder createViewHolder(View view) {
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.mDurationText = (TextView) view.findViewById(R.id.durationText);
			viewHolder.mDayText = (TextView) view.findViewById(R.id.dayText);
			viewHolder.mTimeIntervalText = (TextView) view.findViewById(R.id.timeIntervalText);
			viewHolder.mStatusSwitch = (Switch) view.findViewById(R.id.statusSwitch);
			return viewHolder;
		}
	}

	private class ModeCallback implements AbsListView.MultiChoiceModeListener {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.action_delete) {
				// Positions that were checked and then unchecked stay in this array with false,
				// which is why valueAt is tested.
				SparseBooleanArray selected = mSchedulesListView.getCheckedItemPositions();
				List<Schedule> selectedSchedules = new LinkedList<Schedule>();

				for (int x = 0; x < selected.size(); x++) {
					if (selected.valueAt(x)) {
						selectedSchedules.add((Schedule) mSchedulesListView.getItemAtPosition(selected.keyAt(x)));
					}
				}
				deleteSchedules(selectedSchedules);
				// The action mode closes as soon as the delete request is started, without waiting
				// for the server.
				mode.finish();
			}
			// Returns true for every menu item, not only delete.
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.schedule_list_select_menu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}
	}

	private ProgressBar mProgress;
	private ListView mSchedulesListView;
	private TextView mNoSchedulesText;
	private SchedulesArrayAdapter mAdapter;
	private List<Schedule> mSchedules;
	private boolean mInitialized = false;
	/**
	 * Used in onActivityResult to run the schedule update on a later pass of the message loop.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set by onActivityResult and cleared by the next onPageSelected, which then skips one load.
	 */
	private boolean mRestartedAfterAddOrUpdateSchedule = false;
	private static final String TAG = "ScheduleFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View rootView = inflater.inflate(R.layout.fragment_schedule, container, false);

		mProgress = (ProgressBar) rootView.findViewById(R.id.progress);
		mSchedulesListView = (ListView) rootView.findViewById(R.id.schedulesList);
		mNoSchedulesText = (TextView) rootView.findViewById(R.id.noSchedulesText);

		mAdapter = new SchedulesArrayAdapter(getActivity());
		mSchedulesListView.setAdapter(mAdapter);
		// A long press enters the contextual multi-select mode handled by ModeCallback; a plain
		// tap opens the editor.
		mSchedulesListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		mSchedulesListView.setMultiChoiceModeListener(new ModeCallback());
		mSchedulesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Schedule schedule = (Schedule) parent.getItemAtPosition(position);
				Intent startMeIntent = AddOrUpdateScheduleActivity.getStartMeIntent(getActivity(), schedule);
				startActivityForResult(startMeIntent, REQ_CODE_UPDATE_SCHEDULE);
			}
		});
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.schedules, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add_schedule:
			addSchedule();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void addSchedule() {
		// Adding is refused while the switch is offline; editing through a row tap is not checked
		// here.
		if (SwitchManager.getInstance().isSwitchOnline()) {
			Intent startMeIntent = AddOrUpdateScheduleActivity.getStartMeIntent(getActivity(), null);
			startActivityForResult(startMeIntent, REQ_CODE_UPDATE_SCHEDULE);
		} else {
			Log.d(TAG, "Asked to add a schedule, but switch is off line");
			showErrorDialog(getActivity().getString(R.string.generalErrorTitle), getActivity().getString(R.string.switchOfflineErrorMessage));
		}
	}
	
	@Override
	public void onPageSelected() {
		super.onPageSelected();
		// When returning from the editor, MainActivity's onRestart re-selects this page; the add
		// or update request posted by onActivityResult has this fragment as its listener, so this
		// reload is skipped.
		if (!mRestartedAfterAddOrUpdateSchedule) {
			loadData();
		} else {
			// After returning from add/update schedule, skip this load once.
			mRestartedAfterAddOrUpdateSchedule = false;
		}
		setMenuVisibility(true);
	}

	private void loadData() {
		if (getActiveSwitchToken() != null) {
			// The first fetch uses the loader directly; once a response has succeeded, later
			// fetches go through NetworkHandlerListenerQuietWrapper around the same loader.
			if (mInitialized) {
				SwitchManager.getInstance().fetchSchedulesFromServer(getActivity(), new NetworkHandlerListenerQuietWrapper(new LoaderNetworkHandler()));
			} else {
				SwitchManager.getInstance().fetchSchedulesFromServer(getActivity(), new LoaderNetworkHandler());
			}
		} else {
			Log.d(TAG, "No active switch, load data skipped");
			// With no active switch, whatever mSchedules holds is shown; before any load it is
			// null, which gives the empty-list text.
			refreshContentView();
		}
	}
	
	@Override
	protected void doOnSuccessfulResponse(BaseResponse response) {
		super.doOnSuccessfulResponse(response);
		// Set on any successful response delivered to this fragment, including update and delete
		// responses.
		mInitialized = true;
		refreshSchedulesFromCache();
	}
	
	@Override
	public void onCancelRequest() {
		super.onCancelRequest();
		refreshSchedulesFromCache();
	}
	
	@Override
	public void onError(String errorTitle, String errorMessage) {
		super.onError(errorTitle, errorMessage);
		refreshSchedulesFromCache();
	}

	private void refreshSchedulesFromCache() {
		// Reading the cache and touching the adapter and views are done on the UI thread,
		// whichever thread the callback ran on.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSchedules = SwitchManager.getInstance().getSchedules();
				refreshContentView();
			}
		});
	}

	protected void refreshContentView() {
		// The adapter is filled before setContentVisible because that method picks the empty or
		// list view from mAdapter.isEmpty().
		mAdapter.setData(mSchedules);
		setContentVisible(true);
	}

	/**
	 * False shows only the progress bar; true shows the list or the no-schedules text depending on
	 * whether the adapter has rows.
	 */
	private void setContentVisible(boolean isDataLoadCompleted) {
		if (isDataLoadCompleted) {
			if (mAdapter.isEmpty()) {
				mProgress.setVisibility(View.GONE);
				mNoSchedulesText.setVisibility(View.VISIBLE);
				mSchedulesListView.setVisibility(View.GONE);
			} else {
				mProgress.setVisibility(View.GONE);
				mNoSchedulesText.setVisibility(View.GONE);
				mSchedulesListView.setVisibility(View.VISIBLE);
			}
		} else {
			mProgress.setVisibility(View.VISIBLE);
			mNoSchedulesText.setVisibility(View.GONE);
			mSchedulesListView.setVisibility(View.GONE);
		}
	}

	protected void updateIsEnabled(Schedule schedule, boolean enabled) {
		// No request is sent when the switch already matches the schedule's state.
		if (schedule.isEnabled() != enabled) {
			// The change is made on a new Schedule built from the row's one, not on the row's
			// object; the row's data is updated only when the list is re-read from the cache.
			Schedule scheduleCopy = new Schedule(schedule);
			scheduleCopy.setIsEnabled(enabled);
			SwitchManager.getInstance().updateScheduleToServer(getActivity(), this, scheduleCopy);
		}
	}

	private void deleteSchedules(List<Schedule> schedules) {
		SwitchManager.getInstance().deleteSchedulesOnServer(getActivity(), this, schedules);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode == REQ_CODE_UPDATE_SCHEDULE) {
			// Set for both OK and cancelled results, so the reload on the next page selection is
			// skipped either way.
			mRestartedAfterAddOrUpdateSchedule = true;
			if (resultCode == Activity.RESULT_OK) {
				// Run the update on a later pass of the message loop.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						updateSchedule(data);
					}
				});
			} else {
				// just return
				Log.d(TAG, "Create/update schedule canceled");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateSchedule(Intent data) {
		Schedule updatedSchedule = data.getParcelableExtra("com.quatezo.switch.add_or_update_schedule.SCHEDULE");
		UpdateSchedulesHandler updateSchedulesHandler;
		// A schedule without an event id is new and goes in the handler's add slot; otherwise it
		// goes in the update slot.
		if (updatedSchedule.getEventId() == null) {
			// Schedule to add
			updateSchedulesHandler = new UpdateSchedulesHandler(getActivity(), this, updatedSchedule, null, null);
		} else {
			// Schedule to update
			updateSchedulesHandler = new UpdateSchedulesHandler(getActivity(), this, null, updatedSchedule, null);
		}
		updateSchedulesHandler.performRequest();
	}
}
