/*
 * Lets the user pick a channel and a start and end time, then either plays that archived span in a
 * separate player screen or downloads it as an MP4 into the public Downloads folder. onCreate
 * reads the account hash and device id from shared preferences, wires every button, and starts a
 * background request for the channel list. When the JSON array arrives, initCatchUpChannelsList
 * fills tables indexed by list position and builds the channel picker dialog. One inflated date
 * and time view is shared by the start and end dialogs, whose OK buttons turn its fields into
 * epoch seconds held in start and end. The play button checks that span and launches the player
 * with an archive playlist URL. The download button fetches an MP4 through Retrofit and hands the
 * body to DownloadFileTask, which writes it to disk through saveToDisk and shows progress in a
 * dialog.
 */
package com.braralin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.DatabaseInitializer;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.player.CatchUpPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class CatchUpActivity extends AppCompatActivity {
    /**
     * Length of the chosen span in seconds, recomputed as end minus start on every play or
     * download click.
     */
    private long duration;
    private View mContentView;
    private TextView catchupChannelText, catchupStartText, catchupEndText;

    private Button catchupChannelsListButton, catchupStartButton, catchupEndButton, fab, fabdown;
    /**
     * Per list position, the channel's Stream value with its last ten characters removed; the
     * archive file name is appended to this prefix when playing or downloading.
     */
    private String[] channelsStreams;
    static int nowHour, nowMinute;
    private JSONObject json;
    /**
     * Assigned on the request thread in getCatchUpChannelsArray and read on the main thread by
     * initCatchUpChannelsList, which is posted only after the assignment.
     */
    JSONArray channelsArray;
    /**
     * Stays null until the channel list has arrived, which is why the list button checks it before
     * showing.
     */
    private AlertDialog CatchUpChannelsListDialog;
    private String[] ChannelsList;
    /**
     * List position to channel ID; the matching SparseIntArray below maps an ID back to its
     * position.
     */
    private int[] ChannelsIDsFromNumbers;
    private SparseIntArray ChannelsNumbersFromIDs;
    int nowDay, nowMonth, nowYear;
    /**
     * Falls back to "0" when no account hash is stored; it is sent as the account and token in
     * every request built here.
     */
    String accountStored;
    private SharedPreferences prefs;
    /**
     * May be null; string concatenation then writes the text "null" into the stream URLs.
     */
    private String uid;
    private MediaSource[] mediaSources;
    DownloadFileTask downloadTask;
    private View dialogView;
    /**
     * After onCreate has run, this calendar no longer holds the current time: it has been moved
     * three days forward and then six back.
     */
    Calendar calendar;
    TextView dayText, monthText, yearText, hourText, minuteText;
    private Button dayUpBtn, dayDownBtn, monthUpBtn, monthDownBtn, yearUpBtn, yearDownBtn, hourUpBtn, hourDownBtn, minuteUpBtn, minuteDownBtn;
    private String dateString;
    /**
     * Epoch milliseconds three days after and three days before the moment onCreate ran.
     */
    private long maxDate, minDate, unixTime;
    /**
     * selectedChannelNumber is a list position, so with no choice made the first channel is used.
     * maxDay is the day limit for the month shown in the picker and wraps the day buttons.
     */
    private int selectedChannelNumber = 0, maxDay = 31;

    /**
     * These formatters and the current* strings are evaluated once, when the activity object is
     * constructed, giving zero-padded two-digit values (four digits for the year) that seed the
     * picker fields.
     */
    private DateFormat dayFormat = new SimpleDateFormat("dd", Locale.US);
    private String currentDay = dayFormat.format(new Date());
    private DateFormat monthFormat = new SimpleDateFormat("MM", Locale.US);
    private String currentMonth = monthFormat.format(new Date());
    private DateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);
    private final String currentYear = yearFormat.format(new Date());
    private DateFormat hourFormat = new SimpleDateFormat("HH", Locale.US);
    private String currentHour = hourFormat.format(new Date());
    private DateFormat minuteFormat = new SimpleDateFormat("mm", Locale.US);
    private String currentMinute = minuteFormat.format(new Date());
    /**
     * Epoch seconds of the chosen start and end; both remain 0 until the matching dialog's OK
     * button is pressed.
     */
    private long start = 0, end = 0;
    private String startString = "", endString = "";
    String logTag = "CATCHUP";

    /**
     * Requests fileurl relative to baseUrl, the channel's stream prefix, through a Retrofit
     * client. The call is enqueued, so the response arrives on a callback. A successful response
     * body is passed to a new DownloadFileTask, which is stored in downloadTask because saveToDisk
     * reports through that field.
     */
    private void downloadFile(String baseUrl, String fileurl, String fileName) {

        Retrofit retrofit = ApiService.getClient(accountStored, baseUrl, "catchup/" + accountStored + "/" + uid);
        ApiInterface downloadService = retrofit.create(ApiInterface.class);
        Call<ResponseBody> call = downloadService.downloadFileByUrl(fileurl);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // isSuccessful is true only for HTTP status codes in the 200 range; any other
                // status shows the failure toast and nothing is written.
                if (response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                    downloadTask = new DownloadFileTask(fileName);
                    // The body is read by the task's background thread, not by this callback.
                    downloadTask.execute(response.body());
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.downloadfailed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure is printed only; no toast or dialog follows.
                t.printStackTrace();
            }
        });
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        // Hides the status and navigation bars in sticky immersive mode. It is called again after
        // dialogs close and in onResume so the screen returns to full screen.
        mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Builds, but does not show, the single-choice channel dialog over the given labels; the list
     * button shows it later.
     */
    private void initCatchUpChannelsDialog(String[] simpleChoiceItems) {
        AlertDialog.Builder CatchUpListDialogBuilder = new AlertDialog.Builder(this, R.style.splashScreenDialogTheme);
        CatchUpListDialogBuilder.setTitle(getResources().getString(R.string.selectchannel));
        // Position 0 starts checked. A tap passes its position, which is also the index into the
        // channel tables, straight to setChannelTitle.
        CatchUpListDialogBuilder.setSingleChoiceItems(simpleChoiceItems, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setChannelTitle(which);
                CatchUpChannelsListDialog.dismiss();
                // Writes an arrow into an empty start field as a prompt toward the start button
                // next to it; a start already chosen is left as it is.
                if (catchupStartText.getText().equals("")) catchupStartText.setText("<--");
                hideSystemUi();
            }
        });
        CatchUpListDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), null);
        CatchUpChannelsListDialog = CatchUpListDialogBuilder.create();
    }

    /**
     * Walks the JSON array once, filling every per-position table for index i from the entry at i,
     * then builds the channel dialog from the labels. It must run on the main thread because it
     * creates a dialog.
     */
    final void initCatchUpChannelsList() {
        // The tables of a fixed capacity of 5000 are indexed by list position i. The dialog list is
        // sized to the channel count, so a position from the dialog always indexes the stream tables.
        mediaSources = new MediaSource[5000];
        channelsStreams = new String[5000];
        ChannelsList = new String[channelsArray.length()];
        ChannelsIDsFromNumbers = new int[5000];
        ChannelsNumbersFromIDs = new SparseIntArray();
        for (int i = 0; i < channelsArray.length(); i++) {
            try {
                // The json field is overwritten for each entry; only the last entry stays in it
                // after the loop.
                json = channelsArray.getJSONObject(i);
                ChannelsIDsFromNumbers[i] = json.getInt("ID");
                ChannelsNumbersFromIDs.put(json.getInt("ID"), i);
                // Label shown in the dialog, e.g. LCN 7 and Name "News" give "7     News", with
                // five spaces between.
                ChannelsList[i] = json.getInt("LCN") + "     " + json.getString("Name");
                // An entry whose Type is "HLS" gets an HLS playlist source; any other type gets a
                // progressive extractor source. Both append the token, channel ID and device id as
                // query parameters, and pass uid to the data source factory as its user agent.
                if (json.get("Type").equals("HLS"))
                    mediaSources[i] = new HlsMediaSource(Uri.parse(json.get("Stream").toString() + "?token=" + accountStored + "&chid=" + json.get("ID") + "&uid=" + uid), new DefaultHttpDataSourceFactory(uid), null, null);
                else
                    mediaSources[i] = new ExtractorMediaSource(Uri.parse(json.get("Stream").toString() + "?token=" + accountStored + "&chid=" + json.get("ID") + "&uid=" + uid),
                            new DefaultHttpDataSourceFactory(uid), new DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES), null, null);
                // Keeps every character of Stream except the last ten, giving the prefix later
                // joined with "archive-<start>-<duration>" names.
                channelsStreams[i] = json.get("Stream").toString().substring(0, json.get("Stream").toString().length() - 10);

            } catch (JSONException e) {
                // A failing entry is logged and the loop goes on. Slots it had not yet filled keep
                // their defaults, so ChannelsList can hold null at that position.
                e.printStackTrace();
                System.err.println("JSON Error");
            }
        }
        // Built only after the loop, so the dialog sees every label.
        initCatchUpChannelsDialog(ChannelsList);
    }

    /**
     * Receives the response body, publishes pairs of (bytes written so far, total length), and
     * returns no result. It exists so the file is written off the main thread while a progress
     * dialog runs on it.
     */
    private class DownloadFileTask extends AsyncTask<ResponseBody, Pair<Integer, Long>, String> {
        private String fileName;
        private ProgressDialog progressDialog;

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A back press cannot close this dialog; the only way out before completion is its
            // button, which cancels the task through the downloadTask field.
            progressDialog = new ProgressDialog(CatchUpActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.downloading) + "\n" + fileName);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadTask.cancel(true); //cancel the task
                }
            });
            progressDialog.show();
            // Gives the button focus so key navigation can reach cancel at once.
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        }

        /**
         * The file name is used both for the dialog message and as the name of the file under
         * Downloads.
         */
        private DownloadFileTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected String doInBackground(ResponseBody... response) {
            // Runs on the background thread; saveToDisk handles its own failures, so the task
            // result is always null.
            saveToDisk(response[0], this.fileName);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Closes the progress dialog once saveToDisk has returned, after a success or a
            // failure.
            progressDialog.dismiss();
        }

        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(Pair<Integer, Long>... progress) {
            // Runs on the main thread for each published pair. The final pair (100, 100) written
            // after the copy completes shows the success toast and sets the bar to 100.
            if (progress[0].first == 100)
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.filedownloadedsuccess), Toast.LENGTH_SHORT).show();
            if (progress[0].second > 0) {
                // Percentage of bytes written, e.g. 2048 of 8192 gives 25. When the total is
                // unknown or zero, the bar is left unchanged.
                int currentProgress = (int) ((double) progress[0].first / (double) progress[0].second * 100);
                progressDialog.setProgress(currentProgress);
            }

            // A first value of -1 shows the failure toast.
            if (progress[0].first == -1) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.downloadfailed), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * publishProgress is protected in AsyncTask, so saveToDisk, an activity method, publishes
         * through this public wrapper.
         */
        public void doProgress(Pair<Integer, Long> progressDetails) {
            publishProgress(progressDetails);
        }
    }

    /**
     * Copies the body into the named file in the public Downloads folder in 4096-byte chunks on
     * the task's background thread, publishing progress through downloadTask after each chunk. It
     * depends on downloadTask being the task that called it.
     */
    private void
    saveToDisk(ResponseBody body, String filename) {
        try {
            // An existing file with the same name is overwritten by the FileOutputStream.
            File destinationFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);

            InputStream is = null;
            OutputStream os = null;

            try {
                is = body.byteStream();
                os = new FileOutputStream(destinationFile);

                byte data[] = new byte[4096];
                int count;
                int progress = 0;
                // contentLength is -1 when the server sends no length; onProgressUpdate then skips
                // the bar update.
                long fileSize = body.contentLength();
                Log.d(logTag, "File Size=" + fileSize);
                while ((count = is.read(data)) != -1) {
                    os.write(data, 0, count);
                    progress += count;
                    // progress is cumulative, e.g. chunks of 4096 and 1000 bytes publish 4096 and
                    // then 5096.
                    downloadTask.doProgress(new Pair<>(progress, fileSize));
                    Log.d(logTag, "Progress: " + progress + "/" + fileSize + " >>>> " + (float) progress / fileSize);
                }

                os.flush();

                Log.d(logTag, destinationFile.getParent());
                // Sent once after the copy finishes, so the bar and the success toast fire even
                // when the total was unknown.
                downloadTask.doProgress(new Pair<>(100, 100L));
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(logTag, "Failed to save the file!");
                // On a read or write error the progress dialog is cancelled here instead of
                // waiting for onPostExecute.
                downloadTask.progressDialog.cancel();
                // This method runs off the main thread, so the toast is posted to the main looper
                // to show it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.downloadfailed), Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                // Both streams are closed whether the copy succeeded or not. An IOException thrown
                // while closing goes to the outer catch.
                if (is != null) is.close();
                if (os != null) os.close();
            }
        } catch (IOException e) {
            // Catches failures from closing the streams and reports them with the same dialog
            // cancel and toast as a copy error.
            e.printStackTrace();
            downloadTask.progressDialog.cancel();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.downloadfailed), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Shows the label at that list position and remembers the position for the play and download
     * buttons.
     */
    private void setChannelTitle(int channelNr) {
        catchupChannelText.setText(ChannelsList[channelNr]);
        selectedChannelNumber = channelNr;
    }

    /**
     * Fills the shared picker fields with the current date and time and wires its buttons. The
     * day, month and year buttons wrap or clamp against maxDay, and the hour and minute buttons
     * step once per click or repeat while held. It needs every picker view found first.
     */
    private void setUpDateTimeDialog() {
        dayText.setText(currentDay);
        monthText.setText(currentMonth);
        yearText.setText(currentYear);
        hourText.setText(currentHour);
        minuteText.setText(currentMinute);

        // Day limit for the starting month: 31 for months 1, 3, 5, 7, 8, 10 and 12, 30 for the
        // others except month 2, which gets 29 when the year is divisible by 4 and 28 otherwise.
        // For example, month "04" gives 30.
        maxDay = (Arrays.asList(1, 3, 5, 7, 8, 10, 12).contains(Integer.parseInt(currentMonth))) ? 31 : (Integer.parseInt(currentMonth) == 2) ? (Integer.parseInt(yearText.getText().toString()) % 4 == 0) ? 29 : 28 : 30;

        dayUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps the day up, wrapping from maxDay back to 01, e.g. 30 to 01 in a month with
                // 30 days.
                int thisDay = Integer.parseInt(dayText.getText().toString());
                if (thisDay < maxDay) dayText.setText(String.format("%02d", thisDay + 1));
                else dayText.setText(String.format("%02d", 1));
            }
        });
        dayDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps the day down, wrapping from 01 to maxDay.
                if (Integer.parseInt(dayText.getText().toString()) > 1)
                    dayText.setText(String.format("%02d", Integer.parseInt(dayText.getText().toString()) - 1));
                else dayText.setText(String.format("%02d", maxDay));
            }
        });
        monthUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int thisMonth = Integer.parseInt(monthText.getText().toString());
                // Month 12 wraps to 1. maxDay is recomputed for the new month before the day is
                // clamped.
                thisMonth = (thisMonth < 12) ? thisMonth + 1 : 1;
                maxDay = (Arrays.asList(1, 3, 5, 7, 8, 10, 12).contains(thisMonth)) ? 31 : (thisMonth == 2) ? (Integer.parseInt(yearText.getText().toString()) % 4 == 0) ? 29 : 28 : 30;
                // Clamps a day beyond the new month's limit, e.g. day 31 moving to month 2 in a
                // year divisible by 4 becomes 29.
                if (Integer.parseInt(dayText.getText().toString()) > maxDay)
                    dayText.setText(String.format("%02d", maxDay));
                monthText.setText(String.format("%02d", thisMonth));
            }
        });
        monthDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int thisMonth = Integer.parseInt(monthText.getText().toString());
                // Month 1 wraps to 12, then the same maxDay and clamp steps follow.
                thisMonth = (thisMonth > 1) ? thisMonth - 1 : 12;
                maxDay = (Arrays.asList(1, 3, 5, 7, 8, 10, 12).contains(thisMonth)) ? 31 : (thisMonth == 2) ? (Integer.parseInt(yearText.getText().toString()) % 4 == 0) ? 29 : 28 : 30;
                if (Integer.parseInt(dayText.getText().toString()) > maxDay)
                    dayText.setText(String.format("%02d", maxDay));
                monthText.setText(String.format("%02d", thisMonth));
            }
        });
        yearUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int thisYear = Integer.parseInt(yearText.getText().toString());
                // The year stops at 2200; a press at 2200 changes nothing.
                if (thisYear < 2200) {
                    thisYear = thisYear + 1;
                    if (Integer.parseInt(monthText.getText().toString()) == 2) {
                        // Only February depends on the year, so maxDay is recomputed only when the
                        // month shows 2. For example, day 29 going to a year not divisible by 4 is
                        // clamped to 28.
                        maxDay = (thisYear % 4 == 0) ? 29 : 28;
                        if (Integer.parseInt(dayText.getText().toString()) > maxDay)
                            dayText.setText(String.format("%02d", maxDay));
                    }
                    yearText.setText(String.format("%02d", thisYear));
                }
            }
        });
        yearDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int thisYear = Integer.parseInt(yearText.getText().toString());
                // Allows going down only while the year is above one year before the current year,
                // so that earlier year is the lowest reachable.
                if (thisYear > Integer.parseInt(currentYear) - 1) {
                    thisYear = thisYear - 1;
                    if (Integer.parseInt(monthText.getText().toString()) == 2) {
                        maxDay = (thisYear % 4 == 0) ? 29 : 28;
                        if (Integer.parseInt(dayText.getText().toString()) > maxDay)
                            dayText.setText(String.format("%02d", maxDay));
                    }
                    yearText.setText(String.format("%02d", thisYear));
                }
            }
        });

        // One step of the hour. While the long-press flag is set, the runnable reposts itself, so
        // holding the button repeats it; after 23 the hour wraps to 00.
        final Runnable hourUpRunnable = new Runnable() {
            @Override
            public void run() {
                int hourCount = Integer.parseInt(hourText.getText().toString());
                if (hourCount < 23) hourText.setText(String.format("%02d", hourCount + 1));
                else hourText.setText(String.format("%02d", 0));
                if (hourUpBtnLongClicked) {
                    // A Handler created on the main thread posts back to it, so the field is
                    // updated there; a 100 ms delay gives ten steps a second.
                    new Handler().postDelayed(this, 100);
                }
            }
        };
        final Runnable hourDownRunnable = new Runnable() {
            @Override
            public void run() {
                int hourCount = Integer.parseInt(hourText.getText().toString());
                // Steps down, wrapping from 00 to 23.
                if (hourCount > 0) hourText.setText(String.format("%02d", hourCount - 1));
                else hourText.setText(String.format("%02d", 23));
                if (hourDownBtnLongClicked) {
                    new Handler().postDelayed(this, 100);
                }
            }
        };
        final Runnable minuteUpRunnable = new Runnable() {
            @Override
            public void run() {
                int minuteCount = Integer.parseInt(minuteText.getText().toString());
                // Steps the minute, wrapping from 59 to 00; the delayed repeat works as for the
                // hour.
                if (minuteCount < 59) minuteText.setText(String.format("%02d", minuteCount + 1));
                else minuteText.setText(String.format("%02d", 0));
                if (minuteUpBtnLongClicked) {
                    new Handler().postDelayed(this, 100);
                }
            }
        };
        final Runnable minuteDownRunnable = new Runnable() {
            @Override
            public void run() {
                int minuteCount = Integer.parseInt(minuteText.getText().toString());
                // Steps down, wrapping from 00 to 59.
                if (minuteCount > 0) minuteText.setText(String.format("%02d", minuteCount - 1));
                else minuteText.setText(String.format("%02d", 59));
                if (minuteDownBtnLongClicked) {
                    new Handler().postDelayed(this, 100);
                }
            }
        };
        hourUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain click runs one step; the flag is false then, so no repeat is scheduled.
                hourUpRunnable.run();
            }
        });
        hourDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hourDownRunnable.run();
            }
        });
        minuteUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minuteUpRunnable.run();
            }
        });
        minuteDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minuteDownRunnable.run();
            }
        });
        // Up Button: long press repeats until the touch or key is released
        hourUpBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Setting the flag before posting makes the runnable keep rescheduling itself
                // until a release clears it.
                hourUpBtnLongClicked = true;
                new Handler().post(hourUpRunnable);
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
        hourUpBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lifting the finger, or the gesture being cancelled, stops the repeat on its next
                // run.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (hourUpBtnLongClicked) {
                        hourUpBtnLongClicked = false;
                    }
                }
                // Returning false lets the button's normal touch handling go on, so clicks and
                // long presses are still detected.
                return false;
            }
        });
        hourUpBtn.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Releasing a key stops the repeat started by holding that key on the focused
                // button.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    hourUpBtnLongClicked = false;
                }
                return false;
            }
        });
        // Down Button
        hourDownBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Same long-press repeat as the hour up button, driving hourDownRunnable.
                hourDownBtnLongClicked = true;
                new Handler().post(hourDownRunnable);
                return false;
            }
        });
        hourDownBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clears the hour-down repeat when the touch ends or is cancelled.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (hourDownBtnLongClicked) {
                        hourDownBtnLongClicked = false;
                    }
                }
                return false;
            }
        });
        hourDownBtn.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Clears the hour-down repeat on key release.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    hourDownBtnLongClicked = false;
                }
                return false;
            }
        });
        // Up Button
        minuteUpBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Same long-press repeat, driving minuteUpRunnable.
                minuteUpBtnLongClicked = true;
                new Handler().post(minuteUpRunnable);
                return false;
            }
        });
        minuteUpBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clears the minute-up repeat when the touch ends or is cancelled.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (minuteUpBtnLongClicked) {
                        minuteUpBtnLongClicked = false;
                    }
                }
                return false;
            }
        });
        minuteUpBtn.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Clears the minute-up repeat on key release.
                    minuteUpBtnLongClicked = false;
                }
                return false;
            }
        });
        // Down Button
        minuteDownBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Same long-press repeat, driving minuteDownRunnable.
                minuteDownBtnLongClicked = true;
                new Handler().post(minuteDownRunnable);
                return false;
            }
        });
        minuteDownBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clears the minute-down repeat when the touch ends or is cancelled.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (minuteDownBtnLongClicked) {
                        minuteDownBtnLongClicked = false;
                    }
                }
                return false;
            }
        });
        minuteDownBtn.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Clears the minute-down repeat on key release.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    minuteDownBtnLongClicked = false;
                }
                return false;
            }
        });
    }

    /**
     * Fetches the channel list with a GET request on a new thread. On success it stores the parsed
     * array and builds the list on the main thread. Any exception, from the connection, the read
     * or the JSON parsing, instead shows a dialog offering a retry, which calls this method again
     * on a fresh thread, or a way back out of the screen.
     */
    public void getCatchUpChannelsArray(final String apiUrl) {
        final AlertDialog.Builder noConnectionAlertDialog = new AlertDialog.Builder(CatchUpActivity.this, R.style.catchupDialogTheme);

        // The request runs on its own thread; the list and the dialogs are built on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The account hash is the only query parameter.
                    URL url = new URL(apiUrl + "?ac=" + accountStored);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Reading waits up to 10 seconds and connecting up to 15; passing either limit
                    // throws and leads to the retry dialog.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setDoOutput(true);
                    conn.connect();
                    StringBuilder buf = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines are joined with newlines; JSON parsing ignores these.
                            buf.append(line + "\n");
                        }
                    } finally {
                        conn.disconnect();
                    }
                    // A body that is not a JSON array throws JSONException, which the catch below
                    // handles like a network failure.
                    channelsArray = new JSONArray(buf.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initCatchUpChannelsList();
                        }
                    });
                } catch (Exception e) {
                    // Catches every exception so that no failure escapes the worker thread.
                    e.printStackTrace();
                    System.out.println("JSON TIMEOUT");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Back may have closed the screen while the request was under way.
                            if (isFinishing()) return;
                            noConnectionAlertDialog.setCancelable(false);
                            noConnectionAlertDialog.setTitle(getResources().getString(R.string.notconnected));
                            noConnectionAlertDialog.setMessage(getResources().getString(R.string.failedtoconnectserver) + "\n" + getResources().getString(R.string.contactsupport));
                            // Retry starts a whole new request; the old builder is not reused.
                            noConnectionAlertDialog.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getCatchUpChannelsArray(apiUrl);
                                }
                            });
                            noConnectionAlertDialog.setNegativeButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Back closes the screen, so no channel list is ever built.
                                    finish();
                                }
                            });
                            AlertDialog noConnAlert = noConnectionAlertDialog.create();
                            noConnAlert.show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catchup);

        mContentView = findViewById(R.id.catchup_main);
        hideSystemUi();

        DatabaseInitializer.updateCatchUpMenuADs(AppDatabase.getAppDatabase(this), this);
        prefs = getSharedPreferences(PlayerActivity.prefsName, MODE_PRIVATE);
        accountStored = prefs.getString("account_hash", "0");
        uid = prefs.getString("dev_uid", null);

        calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so nowMonth is one less than the month shown in the
        // picker.
        nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        nowMinute = calendar.get(Calendar.MINUTE);
        nowYear = calendar.get(Calendar.YEAR);
        nowMonth = calendar.get(Calendar.MONTH);
        nowDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Moving forward 3 days and then back 6 gives bounds three days on either side of now.
        calendar.add(Calendar.DAY_OF_MONTH, 3);
        maxDate = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, -6);
        minDate = calendar.getTimeInMillis();

        catchupChannelText = (TextView) findViewById(R.id.catchup_channelselectedtitle);
        catchupStartText = (TextView) findViewById(R.id.catchup_starttext);
        catchupEndText = (TextView) findViewById(R.id.catchup_endtext);

        // Starts the asynchronous fetch; the channel dialog and stream tables exist only after it
        // succeeds.
        getCatchUpChannelsArray(PlayerActivity.clientapiURL + "getcatchupchannels.php");

        new Handler().post(new Runnable() {
            @Override
            public void run() {
            }
        });

        catchupChannelsListButton = (Button) findViewById(R.id.catchupChannelsListButton);
        catchupChannelsListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is built once the channel list has arrived.
                if (CatchUpChannelsListDialog != null) CatchUpChannelsListDialog.show();
                hideSystemUi();
            }
        });

        // Inflated with the root only for layout parameters and not attached, so the start and end
        // dialogs can each take it in turn.
        dialogView = getLayoutInflater().inflate(R.layout.catchup_dialoglayout, (ViewGroup) mContentView, false);
        catchupStartButton = (Button) findViewById(R.id.catchupStartButton);
        catchupStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder catchupStartAlert = new AlertDialog.Builder(CatchUpActivity.this, R.style.catchupDialogTheme);
                // Both dialogs show this same view, so the end dialog opens with whatever values
                // the start dialog last held.
                catchupStartAlert.setView(dialogView);
                catchupStartAlert.setTitle(getResources().getString(R.string.selectstart));
                catchupStartAlert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Builds text in the form "dd/MM/yyyy - HH:mm" from the picker fields,
                        // matching the pattern parsed just below.
                        startString = dayText.getText() + "/" + monthText.getText() + "/" + yearText.getText() + " - " + hourText.getText() + ":" + minuteText.getText();
                        catchupStartText.setText(startString);
                        try {
                            // The pattern has no explicit locale or time zone, so the picked time
                            // is read as local time in the device's default zone.
                            Date date = new SimpleDateFormat("dd/MM/yyyy - HH:mm").parse(startString);
                            // Milliseconds divided by 1000 give epoch seconds, the unit used by
                            // the archive URL and by the checks on the play button.
                            start = date.getTime() / 1000;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });
                catchupStartAlert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // A view can have only one parent, so the shared picker is detached from the
                // previous dialog before this one is created.
                ViewGroup parent = (ViewGroup) dialogView.getParent();
                if (parent != null) {
                    parent.removeView(dialogView);
                }
                AlertDialog catchupStartDialog = catchupStartAlert.create();
                catchupStartDialog.show();
            }
        });
        catchupEndButton = (Button) findViewById(R.id.catchupEndButton);
        catchupEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder catchupEndAlert = new AlertDialog.Builder(CatchUpActivity.this, R.style.catchupDialogTheme);
                catchupEndAlert.setView(dialogView);
                catchupEndAlert.setTitle(getResources().getString(R.string.selectend));
                catchupEndAlert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Same conversion as for the start, stored in endString and end.
                        endString = dayText.getText() + "/" + monthText.getText() + "/" + yearText.getText() + " - " + hourText.getText() + ":" + minuteText.getText();
                        catchupEndText.setText(endString);
                        try {
                            Date date = new SimpleDateFormat("dd/MM/yyyy - HH:mm").parse(endString);
                            end = date.getTime() / 1000;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                        // Moves focus to the play button after the end is set, the next step in
                        // the flow.
                        fab.requestFocus();
                    }
                });
                catchupEndAlert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ViewGroup parent = (ViewGroup) dialogView.getParent();
                if (parent != null) {
                    parent.removeView(dialogView);
                }
                AlertDialog catchupEndDialog = catchupEndAlert.create();
                catchupEndDialog.show();
            }
        });
        fab = (Button) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing to play before the channel list has arrived.
                if (channelsStreams == null) return;
                // Current time in epoch seconds, comparable with start and end.
                long now = new Date().getTime() / 1000;
                // start plus duration is simply end. The checks run in order: an end after now,
                // then a start more than 2592000 seconds (30 days) ago, then a non-positive
                // duration. With nothing picked, both are 0, so the second check fires.
                duration = end - start;

                if (start + duration > now)
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.youcannotwatchinfuture), Toast.LENGTH_LONG).show();
                else if (start < now - 2592000)
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.youcanwatch1monthonly), Toast.LENGTH_LONG).show();
                else if (duration > 0) {
                    Log.d("CatchUP", "Start " + start + " , duration " + duration);
                    Intent i = new Intent(CatchUpActivity.this, CatchUpPlayerActivity.class);
                    // For example, start 1000 and end 4600 give duration 3600 and a URL ending
                    // "archive-1000-3600.m3u8".
                    i.putExtra("stream", channelsStreams[selectedChannelNumber] + "archive-" + start + "-" + duration + ".m3u8");
                    startActivity(i);
                    Log.e("custream", channelsStreams[selectedChannelNumber] + "archive-" + start + "-" + duration + ".m3u8");
                } else
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongstartend), Toast.LENGTH_LONG).show();
            }
        });
        fabdown = (Button) findViewById(R.id.fabdown);
        fabdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips the download while the channel list has not arrived.
                if (channelsStreams == null) return;
                duration = end - start;
                String channelStream = channelsStreams[selectedChannelNumber];
                // Relative MP4 path for the same span, resolved by Retrofit against the channel's
                // stream prefix.
                String mp4url = "archive-" + start + "-" + duration + ".mp4?ignore_gaps=true";
                // Every non-word character in the channel label and the start and end texts
                // becomes an underscore, so the slashes, spaces, dash and colon of a time text
                // each turn into "_".
                String fileName = catchupChannelText.getText().toString().replaceAll("[\\W]", "_") + "-CatchUP-" + catchupStartText.getText().toString().replaceAll("[\\W]", "_") + " - " + catchupEndText.getText().toString().replaceAll("[\\W]", "_") + ".mp4";
                try {
                    // Only exceptions thrown while the request is set up are caught here; response
                    // outcomes arrive later in the callbacks.
                    downloadFile(channelStream, mp4url, fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Two backgrounds switched by focus: white with a black border when focused, dark grey
        // when not, so the focused control stands out during key navigation.
        final GradientDrawable gdOnFocus = new GradientDrawable();
        gdOnFocus.setColor(Color.WHITE); // white background
        gdOnFocus.setCornerRadius(5);
        gdOnFocus.setStroke(1, Color.BLACK); // black border with full opacity
        final GradientDrawable gdOnLostFocus = new GradientDrawable();
        gdOnLostFocus.setColor(0xFF191919); // dark grey background
        gdOnLostFocus.setCornerRadius(5);
        gdOnLostFocus.setStroke(1, 0xFF191919); // dark grey border
        Button backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @SuppressLint("NewApi")
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // One listener is shared by every button, since it acts only on the view passed
                // in.
                v.setBackground(hasFocus ? gdOnFocus : gdOnLostFocus);
            }
        };

        backButton.setOnFocusChangeListener(onFocusChangeListener);
        fab.setOnFocusChangeListener(onFocusChangeListener);
        fabdown.setOnFocusChangeListener(onFocusChangeListener);
        catchupChannelsListButton.setOnFocusChangeListener(onFocusChangeListener);
        catchupStartButton.setOnFocusChangeListener(onFocusChangeListener);
        catchupEndButton.setOnFocusChangeListener(onFocusChangeListener);


        // The picker controls live in dialogView, not the activity layout, so they are looked up
        // there.
        dayText = dialogView.findViewById(R.id.day);
        dayUpBtn = dialogView.findViewById(R.id.dayUp);
        dayDownBtn = dialogView.findViewById(R.id.dayDown);
        monthText = dialogView.findViewById(R.id.month);
        monthUpBtn = dialogView.findViewById(R.id.monthUp);
        monthDownBtn = dialogView.findViewById(R.id.monthDown);
        yearText = dialogView.findViewById(R.id.year);
        yearUpBtn = dialogView.findViewById(R.id.yearUp);
        yearDownBtn = dialogView.findViewById(R.id.yearDown);
        hourText = dialogView.findViewById(R.id.hour);
        hourUpBtn = dialogView.findViewById(R.id.hourUp);
        hourDownBtn = dialogView.findViewById(R.id.hourDown);
        minuteText = dialogView.findViewById(R.id.minute);
        minuteUpBtn = dialogView.findViewById(R.id.minuteUp);
        minuteDownBtn = dialogView.findViewById(R.id.minuteDown);

        dayUpBtn.setOnFocusChangeListener(onFocusChangeListener);
        dayDownBtn.setOnFocusChangeListener(onFocusChangeListener);
        monthUpBtn.setOnFocusChangeListener(onFocusChangeListener);
        monthDownBtn.setOnFocusChangeListener(onFocusChangeListener);
        yearUpBtn.setOnFocusChangeListener(onFocusChangeListener);
        yearDownBtn.setOnFocusChangeListener(onFocusChangeListener);
        hourUpBtn.setOnFocusChangeListener(onFocusChangeListener);
        hourDownBtn.setOnFocusChangeListener(onFocusChangeListener);
        minuteUpBtn.setOnFocusChangeListener(onFocusChangeListener);
        minuteDownBtn.setOnFocusChangeListener(onFocusChangeListener);

        // Must come last, after every picker view above has been found.
        setUpDateTimeDialog();
    }

    /**
     * Each flag is true from a long press on its button until the touch or key on that button is
     * released; its runnable keeps rescheduling itself only while the flag is true.
     */
    private boolean hourUpBtnLongClicked = false,
            hourDownBtnLongClicked = false,
            minuteUpBtnLongClicked = false,
            minuteDownBtnLongClicked = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming can bring the system bars back, so full screen is applied again.
        hideSystemUi();
    }
}
