/*
 * Shows a settings screen made of three panels (main, about and legal), exactly one of which is
 * visible at a time. showContentView switches panels and records the shown one, so that
 * onBackPressed can step back to the main panel. The about panel gets the package's version name
 * and last update date once, when the view is created. Two confirmation dialogs guard actions. The
 * options menu item asks before sending a RemoveSwitchHandler request. The button with id
 * forgetSwitch asks before calling the base activity's logout.
 */
package com.quatezo.switcher.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.handler.RemoveSwitchHandler;

import java.util.Date;

public class SettingsFragment extends BaseFragment implements MainActivity.OnBackPressedListener {

    /**
     * Names the panel that showContentView makes visible; each value maps to one container view.
     */
    private enum ShownView {
        MAIN,
        ABOUT,
        LEGAL
    }

    private static final String TAG = "SettingsFragment";

    /**
     * Assigned in onCreateView, so showContentView and initVersionInfoViews must not run before it
     * has.
     */
    private View mMainSettingsContainer, mAboutContainer, mLegalContainer;

    /**
     * Starts at MAIN, so onBackPressed leaves the press unhandled until ABOUT or LEGAL has been
     * shown.
     */
    protected ShownView mShowingAboutOrLegal = ShownView.MAIN;

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment gets no onCreateOptionsMenu or onOptionsItemSelected
        // calls, and the forget-switch menu item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        Button about = (Button) view.findViewById(R.id.about);
        Button legal = (Button) view.findViewById(R.id.legal);
        Button forgetSwitch = (Button) view.findViewById(R.id.forgetSwitch);

        mMainSettingsContainer = view.findViewById(R.id.mainSettingsContainer);
        mAboutContainer = view.findViewById(R.id.aboutContainer);
        mLegalContainer = view.findViewById(R.id.legalContainer);

        // Must come after the container lookups above, because it searches for its text views
        // inside mAboutContainer.
        initVersionInfoViews();

        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContentView(ShownView.ABOUT);
            }
        });

        legal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContentView(ShownView.LEGAL);
            }
        });

        // The button with id forgetSwitch opens the logout confirmation; forgetSwitch() is reached
        // only through the options menu item.
        forgetSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        return view;
    }

    /**
     * lastUpdateTime is in epoch milliseconds and is shown as a date only. If the package lookup
     * throws, both strings stay empty and the labels are still filled in through their format
     * strings, with blank values.
     */
    private void initVersionInfoViews() {
        TextView versionTextView = (TextView) mAboutContainer.findViewById(R.id.aboutVersion);
        TextView updatedTextView = (TextView) mAboutContainer.findViewById(R.id.aboutUpdated);

        String version = "";
        String updated = "";
        try {
            Context ctx = getActivity();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pi.versionName;
            // Uses the device's short date format for the current locale, not a fixed pattern.
            updated = DateFormat.getDateFormat(getActivity()).format(new Date(pi.lastUpdateTime));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Unable to get application version info", e);
        }
        versionTextView.setText(getString(R.string.app_version, version));
        updatedTextView.setText(getString(R.string.app_updated, updated));
    }

    /**
     * Nothing is sent until the user confirms. The fragment itself is handed to
     * RemoveSwitchHandler together with the activity.
     */
    protected void forgetSwitch() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_forget_switch_msg))
                .setTitle(getString(R.string.confirm_forget_switch_title));

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed before the request starts, so it never stays open while the
                // request runs.
                dialog.dismiss();
                new RemoveSwitchHandler(getActivity(), SettingsFragment.this).performRequest();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each case sets one container VISIBLE and the other two GONE, so the hidden panels take no
     * layout space. The chosen value is stored afterwards for onBackPressed.
     */
    private void showContentView(ShownView view) {
        switch (view) {
            case MAIN:
                mMainSettingsContainer.setVisibility(View.VISIBLE);
                mAboutContainer.setVisibility(View.GONE);
                mLegalContainer.setVisibility(View.GONE);
                break;
            case ABOUT:
                mMainSettingsContainer.setVisibility(View.GONE);
                mAboutContainer.setVisibility(View.VISIBLE);
                mLegalContainer.setVisibility(View.GONE);
                break;
            case LEGAL:
                mMainSettingsContainer.setVisibility(View.GONE);
                mAboutContainer.setVisibility(View.GONE);
                mLegalContainer.setVisibility(View.VISIBLE);
                break;
        }

        mShowingAboutOrLegal = view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.settings, menu);
        // The settings menu items are inflated before the superclass gets the menu.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true consumes the item. Any other item falls through to the superclass.
        if (item.getItemId() == R.id.action_forget_switch) {
            forgetSwitch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirmation only: "yes" hands off to the base activity's logout, and "no" just closes the
     * dialog.
     */
    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_logout_msg))
                .setTitle(getString(R.string.confirm_logout_title));

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getBaseActivity().logout();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onBackPressed() {
        // Go "back" to the main list of settings
        if (mShowingAboutOrLegal != ShownView.MAIN) {
            // Returns true once it has switched back to MAIN. On MAIN it returns false, so the
            // press is not consumed here.
            showContentView(ShownView.MAIN);
            return true;
        }

        return false;
    }
}
