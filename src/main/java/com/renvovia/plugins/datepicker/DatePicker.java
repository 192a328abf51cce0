/*
 * Cordova plugin that shows a native date or time picker dialog and returns the chosen value to
 * JavaScript, or hides the open date dialog on the "close" action. execute sends "close" to a
 * UI-thread hide and every other action to show. show reads the options, falls back to the current
 * date and time, and posts dialog construction to the UI thread. Date results are formatted by
 * testoRisultatoData into the shared risultato field before being sent; time results come from
 * TimeSetListener. Only date dialogs are stored in currentDatePickerDialog, so close does nothing
 * to an open time dialog.
 */
package com.renvovia.plugins.datepicker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.TimePicker;

import it.ixranor.nowbanking.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatePicker extends CordovaPlugin {

    private final String pluginName = "Datepicker";
    private static final String ACTION_TIME = "time";
    private static final String ACTION_CLOSE = "close";

    /**
     * Holds the last formatted date; it is written by testoRisultatoData and read right after by
     * the date callbacks, all on the UI thread, and is set to empty when reading the picker fails.
     */
    private String risultato = "";
    /**
     * Set each time a date dialog is built, so close targets only the most recent one; it is never
     * cleared and never set for time dialogs.
     */
    DatePickerDialog currentDatePickerDialog = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        // Close answers success at once, before the posted runnable has run, and sends nothing to
        // the callback of the dialog it hides.
        if (action.equals(ACTION_CLOSE)) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(pluginName, "Closing currently opened Datepicker");
                    if (currentDatePickerDialog!=null && currentDatePickerDialog.isShowing()) {
                        currentDatePickerDialog.hide();
                    }
                }
            };
            cordova.getActivity().runOnUiThread(runnable);
            callbackContext.success();
            return true;
        } else {
            // Every other action, "time" and "date" included, goes to show, which picks the dialog
            // from the "mode" option instead.
            Log.d(pluginName, "Datepicker called with options: " + args);
            boolean result = show(args, callbackContext);
            return result;
        }
    }

    /**
     * Show the date or time picker dialog.
     * This method creates a picker dialog with an initial value taken from the options
     * (or the current date and time). The result is returned through the callback when
     * the dialog completes.
     *
     * @param optionsJSON args passed from javascript
     * @param callbackContext handle used to return a result to the caller
     */

    public synchronized boolean show(final JSONArray optionsJSON, final CallbackContext callbackContext) {
        // Initialise default options.
        final Calendar c = Calendar.getInstance();
        // -1 marks a value not given in the options; no parsed day, month, year, hour or minute is
        // -1, so the sentinel can't clash with real input.
        int month = -1;
        int day = -1;
        int year = -1;
        int hour = -1;
        int min = -1;
        String action = "date";
        final Context currentCtx = cordova.getActivity();
        String pulsanteOk = currentCtx.getString(R.string.done);
        String pulsanteAnnulla = currentCtx.getString(R.string.cancel);

        // Keys are read in order and the first missing one throws, leaving later values at their
        // defaults: with no "date", mode is kept but today's date and the resource labels are
        // used; with no "pulsanteOk", the parsed date is kept and both labels stay default.
        try {
            JSONObject obj = optionsJSON.getJSONObject(0);
            action = obj.getString("mode");
            String optionDate = obj.getString("date");
            // date is read as year-month-day with a 1-based month, optionally followed by
            // -hour-minute.
            String[] datePart = optionDate.split("-");
            month = Integer.parseInt(datePart[1]);
            day = Integer.parseInt(datePart[2]);
            year = Integer.parseInt(datePart[0]);
            if (datePart.length > 3) {
                hour = Integer.parseInt(datePart[3]);
                min = Integer.parseInt(datePart[4]);
            }
            pulsanteOk = obj.getString("pulsanteOk");
            pulsanteAnnulla = obj.getString("pulsanteAnnulla");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        int mYear = year == -1 ? c.get(Calendar.YEAR) : year;
        // The option month is 1-based while Calendar and DatePickerDialog use 0-based months, so
        // an option month of 3 becomes 2; the Calendar fallback is already 0-based.
        int mMonth = month == -1 ? c.get(Calendar.MONTH) : month - 1;
        int mDay = day == -1 ? c.get(Calendar.DAY_OF_MONTH) : day;
        int mHour = hour == -1 ? c.get(Calendar.HOUR_OF_DAY) : hour;
        int mMinutes = min == -1 ? c.get(Calendar.MINUTE) : min;

        final String testoPulsanteOk = pulsanteOk;
        final String testoPulsanteAnnulla = pulsanteAnnulla;

        Runnable runnable;
        // Only a case-insensitive "time" mode opens the time picker; any other mode opens the date
        // picker.
        if (DatePicker.ACTION_TIME.equalsIgnoreCase(action)) {
            final int hourOfDay = mHour;
            final int minute = mMinutes;
            final DatePicker picker = this;
            runnable = new Runnable() {
                public void run() {
                    TimeSetListener timeSetListener = new TimeSetListener(picker, callbackContext);
                    // The final true selects 24-hour display.
                    TimePickerDialog timeDialog = new TimePickerDialog(currentCtx,
                            timeSetListener, hourOfDay, minute, true);
                    // Back, an outside tap or Cancel is reported as success with an empty string,
                    // as the date picker's cancel is.
                    timeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ""));
                        }
                    });
                    timeDialog.show();
                }
            };
        } else {
            final int pickerYear = mYear;
            final int pickerMonth = mMonth;
            final int pickerDay = mDay;
            runnable = new Runnable() {
                public void run() {
                    // Turns the 0-based month back to 1-based, formats through testoRisultatoData
                    // and returns the text as success.
                    DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(android.widget.DatePicker view, int selectedYear,
                                int selectedMonth, int selectedDay) {
                            int anno = selectedYear;
                            int mese = (selectedMonth + 1);
                            int giorno = selectedDay;
                            testoRisultatoData(anno, mese, giorno);
                            callbackContext.success(risultato);
                        }
                    };

                    final DatePickerDialog dateDialog = new DatePickerDialog(currentCtx,
                            datePickerListener, pickerYear, pickerMonth, pickerDay);
                    currentDatePickerDialog = dateDialog;

                    // With back and outside taps disabled, the user can end the dialog only
                    // through the two buttons set below, each of which sends a result.
                    dateDialog.setCancelable(false);
                    dateDialog.setCanceledOnTouchOutside(false);
                    // The negative button is set again to carry the caller's label; cancelling
                    // still reports success, with an empty string as the value.
                    dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, testoPulsanteAnnulla,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dateDialog, int which) {
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        dateDialog.dismiss();

                                        PluginResult pluginResult = new PluginResult(
                                                PluginResult.Status.OK, "");
                                        callbackContext.sendPluginResult(pluginResult);
                                    }
                                }
                            });
                    // The positive button reads the date from the dialog's own picker widget, then
                    // dismisses the dialog and sends risultato.
                    dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, testoPulsanteOk, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dateDialogInterfarce, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        try {
                                            // Read the selected date from the dialog's internal picker
                                            Field mDatePickerField = dateDialog.getClass()
                                                    .getDeclaredField("mDatePicker");
                                            mDatePickerField.setAccessible(true);
                                            android.widget.DatePicker dettaglioData =
                                                    (android.widget.DatePicker)
                                                    mDatePickerField.get(dateDialog);
                                            dettaglioData.clearFocus();

                                            int anno = dettaglioData.getYear();
                                            int mese = (dettaglioData.getMonth() + 1);
                                            int giorno = dettaglioData.getDayOfMonth();
                                            testoRisultatoData(anno, mese, giorno);
                                        } catch (Exception e) {
                                            // If the field lookup or read fails, the result is an
                                            // empty string, the same value a cancel sends.
                                            risultato = "";
                                            e.printStackTrace();
                                        }

                                        // risultato is read after the try, so either the formatted
                                        // date or the empty string from the catch is sent.
                                        dateDialog.dismiss();

                                        PluginResult pluginResult = new PluginResult(
                                                PluginResult.Status.OK, risultato);
                                        callbackContext.sendPluginResult(pluginResult);
                                    }
                                }
                        });
                    dateDialog.show();
                }
            };
        }

        this.cordova.getActivity().runOnUiThread(runnable);
        return true;
    }

    /**
     * Builds year-month-day with month and day zero-padded to two digits and the year unpadded;
     * mese 7 and giorno 15 give "-07-15" after the year. Expects a 1-based month and stores the
     * text in risultato instead of returning it.
     */
    private final void testoRisultatoData(int anno, int mese, int giorno) {
        String meseTesto = "" + mese;
        if (mese < 10) {
            meseTesto = "0" + mese;
        }
        String giornoTesto = "" + giorno;
        if (giorno < 10) {
            giornoTesto = "0" + giorno;
        }
        risultato = anno + "-" + meseTesto + "-" + giornoTesto;
    }

    /**
     * Callback to receive the result from the time picker, and return it to the JavaScript
     * layer.
     */
    private final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
        private final DatePicker datePickerPlugin;
        private final CallbackContext callbackContext;

        private TimeSetListener(final DatePicker datePickerPlugin,
                final CallbackContext callbackContext){
            super();
            this.datePickerPlugin = datePickerPlugin;
            this.callbackContext = callbackContext;
        }

        /**
         * On time set.
         *
         * @param view the view associated with this listener
         * @param hourOfDay the hour that was set
         * @param minute the minute that was set
         */
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // A new Date starts at the current moment, so only hour and minute come from the
            // picker while the day and seconds are from now; toLocaleString renders it in the
            // default locale's format, not the year-month-day form of the date picker.
            Date date = new Date();
            date.setHours(hourOfDay);
            date.setMinutes(minute);
            callbackContext.success(date.toLocaleString());
        }
    }

}
