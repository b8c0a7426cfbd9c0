/*
 * Shows and saves the user's live-report notification preferences: one switch per report type, a
 * switch for the user's own comments, and a start and end time of day. When options are loaded,
 * onCreate labels the switches, fetches the saved settings into the switches and the
 * startTime/endTime fields, and wires the time pickers, save, and help buttons. Both time fields
 * hold epoch seconds. The pickers and updateTimeButtons convert them to and from "HH:mm" in the
 * device's default time zone, and save posts the current switch states with both fields.
 * Notification permission is checked when the screen opens and again on each save.
 */
package com.velbevo.motopark.activity;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.ExitHandler;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.OptionsManager;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.LiveNotificationSetting;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LiveReportSettingActivity extends AppCompatActivity
{
    private Switch type1Switch;
    private Switch type2Switch;
    private Switch type3Switch;
    private Switch type5Switch;
    private Switch type6Switch;
    private Switch myCommentSwitch;
    private Button startTimeButton;
    private Button endTimeButton;

    /**
     * Epoch seconds whose local hour and minute are the only part shown or edited. The value stays
     * 0 until the fetch succeeds or a picker sets it.
     */
    private long startTime;
    private long endTime;

    private Button userManualButton;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context with LocaleManager's locale, so later getString calls and layout
        // inflation read resources in that language.
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_report_setting);

        AppLogger.getInstance().logMessage("LiveReportSettingActivity");

        // When options are not loaded yet, this screen only calls ExitHandler. It wires no views,
        // sets no listeners and fetches nothing, so every field below stays null on this path.
        if(OptionsManager.getInstance().options == null)
        {
            ExitHandler.getInstance().handleExit(this);
        }
        else
        {
            // Labels come from the options entry for the current language name, using type keys 1,
            // 2, 3, 5 and 6, the same five types that have switches below.
            TextView lblType1 = (TextView) this.findViewById(R.id.lblType1);
            lblType1.setText(OptionsManager.getInstance().options.get(LocaleManager.getInstance().getLangName()).types.get(1).label);

            TextView lblType2 = (TextView) this.findViewById(R.id.lblType2);
            lblType2.setText(OptionsManager.getInstance().options.get(LocaleManager.getInstance().getLangName()).types.get(2).label);

            TextView lblType3 = (TextView) this.findViewById(R.id.lblType3);
            lblType3.setText(OptionsManager.getInstance().options.get(LocaleManager.getInstance().getLangName()).types.get(3).label);

            TextView lblType5 = (TextView) this.findViewById(R.id.lblType5);
            lblType5.setText(OptionsManager.getInstance().options.get(LocaleManager.getInstance().getLangName()).types.get(5).label);

            TextView lblType6 = (TextView) this.findViewById(R.id.lblType6);
            lblType6.setText(OptionsManager.getInstance().options.get(LocaleManager.getInstance().getLangName()).types.get(6).label);

            // The switches and time buttons are bound before the request starts because the
            // request's callbacks write into them.
            myCommentSwitch = (Switch) this.findViewById(R.id.toggleMyComment);
            type1Switch = (Switch) this.findViewById(R.id.toggleType1);
            type2Switch = (Switch) this.findViewById(R.id.toggleType2);
            type3Switch = (Switch) this.findViewById(R.id.toggleType3);
            type5Switch = (Switch) this.findViewById(R.id.toggleType5);
            type6Switch = (Switch) this.findViewById(R.id.toggleType6);
            startTimeButton = (Button) this.findViewById(R.id.btnStartTime);
            endTimeButton = (Button) this.findViewById(R.id.btnEndTime);

            userManualButton = (Button) this.findViewById(R.id.btnUserManual);

            // The loading indicator stays up until one of the two callbacks below dismisses it.
            LoadingHelper loadingHelper = new LoadingHelper(this);
            loadingHelper.showLoading();
            ApiClient.getInstance().getLiveNotificationSetting(new ApiClient.NotificationSettingCallback()
            {
                @Override
                public void onNotificationSettingSuccess(ApiResponse response, LiveNotificationSetting liveNotificationSetting)
                {
                    loadingHelper.dismissLoading();
                    // The switches and times are filled only on the success code, so any other
                    // result leaves the layout defaults in place.
                    if(response.result == AppConstants.ResultCode.KEY_SUCCESS)
                    {
                        myCommentSwitch.setChecked(liveNotificationSetting.comment);
                        type1Switch.setChecked(liveNotificationSetting.toggleType1);
                        type2Switch.setChecked(liveNotificationSetting.toggleType2);
                        type3Switch.setChecked(liveNotificationSetting.toggleType3);
                        type5Switch.setChecked(liveNotificationSetting.toggleType5);
                        type6Switch.setChecked(liveNotificationSetting.toggleType6);

                        // Both times are copied before updateTimeButtons runs, because that method
                        // compares them to decide whether to show the full-day text.
                        startTime = liveNotificationSetting.notificationStartTime;
                        endTime = liveNotificationSetting.notificationEndTime;

                        updateTimeButtons();
                    }
                    else
                    {
                        LoadingHelper loadingHelper = new LoadingHelper(LiveReportSettingActivity.this);
                        loadingHelper.showAlert(getString(R.string.error), getString(R.string.errorUnexpected), null, SweetAlertDialog.ERROR_TYPE, new SweetAlertDialog.OnSweetClickListener()
                        {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog)
                            {
                                // A settings fetch the server rejects closes the whole screen
                                // through the exit handler, so there is no retry from here.
                                ExitHandler.getInstance().exitApp(LiveReportSettingActivity.this);
                            }
                        });
                    }
                }

                @Override
                public void onNotificationSettingFailure(int httpErrorCode, String httpErrorMessage)
                {
                    // A transport-level failure ends the same way as a rejected response: the user
                    // confirms an alert and the screen exits.
                    loadingHelper.dismissLoading();
                    LoadingHelper loadingHelper = new LoadingHelper(LiveReportSettingActivity.this);
                    loadingHelper.showAlert(getString(R.string.error), getString(R.string.errorUnexpected), null, SweetAlertDialog.ERROR_TYPE, new SweetAlertDialog.OnSweetClickListener()
                    {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog)
                        {
                            ExitHandler.getInstance().exitApp(LiveReportSettingActivity.this);
                        }
                    });
                }
            });
            // Opens a 24-hour picker seeded with the hour and minute of startTime as seen in the
            // default time zone.
            startTimeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    // The current time is only a fallback, used if the formatting below throws.
                    Calendar now = Calendar.getInstance(TimeZone.getDefault());
                    int hour = now.get(Calendar.HOUR_OF_DAY);
                    int minute = now.get(Calendar.MINUTE);
                    // startTime is in seconds, so it is scaled to milliseconds for Date. If the
                    // fetch has not finished, this is epoch 0, shown at the zone's offset.
                    Date selectedDate = new Date((startTime) * 1000L);

                    try
                    {
                        SimpleDateFormat formatter = new SimpleDateFormat("HH");
                        formatter.setTimeZone(TimeZone.getDefault());
                        // If formatting or parsing fails, the catch keeps the current hour, and
                        // the minute block below works the same way.
                        hour = Integer.parseInt(formatter.format(selectedDate));
                    }
                    catch (Exception e) {}

                    try
                    {
                        SimpleDateFormat formatter = new SimpleDateFormat("mm");
                        formatter.setTimeZone(TimeZone.getDefault());
                        minute = Integer.parseInt(formatter.format(selectedDate));
                    }
                    catch (Exception e) {}

                    TimePickerDialog dialog = new TimePickerDialog(LiveReportSettingActivity.this, new TimePickerDialog.OnTimeSetListener()
                    {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute)
                        {
                            try
                            {
                                // The string is not zero-padded, for example "7:5". The parse
                                // still reads it because each number ends at the colon or at the
                                // end of the text.
                                String date = hour + ":" + minute;
                                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                                formatter.setTimeZone(TimeZone.getDefault());
                                // With only hour and minute given, the parse lands on 1 January
                                // 1970 in the default zone. For example, picking 7:30 in a UTC+2
                                // zone gives 05:30 UTC, so startTime becomes 19800. In zones east
                                // of UTC, early hours give negative values.
                                Date serverDate = formatter.parse(date);
                                startTime = serverDate.getTime()/1000L;
                            }
                            catch (Exception e) { }

                            updateTimeButtons();
                        }
                    }, hour, minute, true);
                    dialog.setTitle("Select Time");
                    dialog.show();
                }
            });

            // Mirrors the start-time button, but reads and writes endTime.
            endTimeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    Calendar now = Calendar.getInstance(TimeZone.getDefault());
                    int hour = now.get(Calendar.HOUR_OF_DAY);
                    int minute = now.get(Calendar.MINUTE);
                    Date selectedDate = new Date((endTime) * 1000L);

                    try
                    {
                        SimpleDateFormat formatter = new SimpleDateFormat("HH");
                        formatter.setTimeZone(TimeZone.getDefault());
                        hour = Integer.parseInt(formatter.format(selectedDate));
                    }
                    catch (Exception e) {}

                    try
                    {
                        SimpleDateFormat formatter = new SimpleDateFormat("mm");
                        formatter.setTimeZone(TimeZone.getDefault());
                        minute = Integer.parseInt(formatter.format(selectedDate));
                    }
                    catch (Exception e) {}

                    TimePickerDialog dialog = new TimePickerDialog(LiveReportSettingActivity.this, new TimePickerDialog.OnTimeSetListener()
                    {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute)
                        {
                            try
                            {
                                String date = hour + ":" + minute;
                                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                                formatter.setTimeZone(TimeZone.getDefault());
                                Date serverDate = formatter.parse(date);
                                endTime = serverDate.getTime()/1000L;
                            }
                            catch (Exception e) { }

                            updateTimeButtons();
                        }
                    }, hour, minute, true);
                    dialog.setTitle("Select Time");
                    dialog.show();
                }
            });

            // Checked once when the screen opens. If notifications are off, confirming the alert
            // closes this screen.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();
            if(!areNotificationsEnabled)
            {
                LoadingHelper alertHelper = new LoadingHelper(this);
                alertHelper.showAlert(getString(R.string.error), getString(R.string.errorPushNotificationPermission), null, SweetAlertDialog.ERROR_TYPE, new SweetAlertDialog.OnSweetClickListener()
                {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog)
                    {
                        LiveReportSettingActivity.this.finish();
                    }
                });
            }

            Button saveButton = (Button) this.findViewById(R.id.btnSubmit);
            saveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    // Checked again on every save because the permission can change while the
                    // screen is open. When it is off, nothing is sent.
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(LiveReportSettingActivity.this);
                    boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();
                    if(!areNotificationsEnabled)
                    {
                        LoadingHelper loadingHelper = new LoadingHelper(LiveReportSettingActivity.this);
                        loadingHelper.showAlert(getString(R.string.error), getString(R.string.errorPushNotificationPermission), null, SweetAlertDialog.ERROR_TYPE, null);
                        return;
                    }

                    LoadingHelper loadingHelper = new LoadingHelper(LiveReportSettingActivity.this);
                    loadingHelper.showLoading();
                    // Sends the current switch states and the two epoch-second times as they
                    // stand. Equal times are sent unchanged and mean full day.
                    ApiClient.getInstance().postLiveNotificationSetting(myCommentSwitch.isChecked(), type1Switch.isChecked(), type2Switch.isChecked(), type3Switch.isChecked(), type5Switch.isChecked(), type6Switch.isChecked(), startTime, endTime, new ApiClient.ResultCallback()
                    {
                        @Override
                        public void onResultSuccess(ApiResponse response)
                        {
                            loadingHelper.dismissLoading();
                            if(response.result == AppConstants.ResultCode.KEY_SUCCESS)
                            {
                                LoadingHelper alertHelper = new LoadingHelper(LiveReportSettingActivity.this);
                                alertHelper.showAlert(LiveReportSettingActivity.this.getString(R.string.notification_setting_live_report), getString(R.string.success), null, SweetAlertDialog.SUCCESS_TYPE, new SweetAlertDialog.OnSweetClickListener()
                                {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog)
                                    {
                                        // Only a successful save leaves the screen, through the
                                        // exit handler.
                                        ExitHandler.getInstance().exitApp(LiveReportSettingActivity.this);
                                    }
                                });
                            }
                            else
                            {
                                LoadingHelper alertHelper = new LoadingHelper(LiveReportSettingActivity.this);
                                // A rejected save only shows an alert and keeps the screen open,
                                // so the user can press save again.
                                alertHelper.showAlert(getString(R.string.error), getString(R.string.errorRefresh), null, SweetAlertDialog.ERROR_TYPE, null);
                            }
                        }

                        @Override
                        public void onResultFailure(int httpErrorCode, String httpErrorMessage)
                        {
                            loadingHelper.dismissLoading();
                            LoadingHelper alertHelper = new LoadingHelper(LiveReportSettingActivity.this);
                            // Network failures are treated like a rejected save: the edits stay on
                            // screen for another attempt.
                            alertHelper.showAlert(getString(R.string.error), getString(R.string.errorRefresh), null, SweetAlertDialog.ERROR_TYPE, null);
                        }
                    });
                }
            });

            // Logs the click, then hands the help page URI to whatever app handles ACTION_VIEW.
            userManualButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    AppLogger.getInstance().logButtonClick("help page");

                    Intent i = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://app.example/help.php"));
                    LiveReportSettingActivity.this.startActivity(i);
                }
            });
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Logs when the garbage collector finalizes this instance, after the superclass finalizer
        // runs.
        super.finalize();
        AppLogger.getInstance().logPage(this, "finalized");
    }

    /**
     * Refreshes both time buttons from the fields. It is called after the fetch and after each
     * picker choice.
     */
    private void updateTimeButtons()
    {
        String startTimeString;
        String endTimeString;

        // Equal start and end times mean the whole day
        if(startTime == endTime)
        {
            // For example, setting both pickers to 22:00 makes the fields equal, so both buttons
            // show the full-day text instead of a time.
            startTimeButton.setText(this.getResources().getString(R.string.fullDay));
            endTimeButton.setText(this.getResources().getString(R.string.fullDay));
        }
        else
        { 
            try
            {
                // Formats in the same default zone the pickers use, so a time picked there shows
                // back unchanged. For example, 19800 in UTC+2 shows as "07:30".
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                formatter.setTimeZone(TimeZone.getDefault());
                Date date = new Date((startTime) * 1000L);
                startTimeString = formatter.format(date);
            }
            catch(Exception e)
            {
                // If formatting fails, the button shows empty text instead of a time. The end-time
                // block below does the same.
                startTimeString = "";
            }
            startTimeButton.setText(startTimeString);

            try
            {
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                formatter.setTimeZone(TimeZone.getDefault());
                Date date = new Date((endTime) * 1000L);
                endTimeString = formatter.format(date);
            }
            catch(Exception e)
            {
                endTimeString = "";
            }
            endTimeButton.setText(endTimeString);
        }
    }
}
