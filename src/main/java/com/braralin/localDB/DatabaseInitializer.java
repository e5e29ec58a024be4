/*
 * Fetches the programme guide and ad records from the account's API, stores them in the Room
 * database, and for ads immediately draws chosen records into image views of the calling screen.
 * Every update method follows the same path: it reads the account hash from shared preferences,
 * builds a Retrofit client, enqueues one request, and inserts the response body row by row in the
 * callback. The ad methods then read rows back by numeric id. The static list and preference
 * fields are shared by all methods and overwritten on each call. Each ad method assumes the
 * Context is an Activity whose layout holds its views.
 */
package com.braralin.localDB;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.braralin.MainActivity;
import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.SplashScreen;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.player.VodPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DatabaseInitializer {
    private static final String TAG = DatabaseInitializer.class.getName();
    /**
     * Holds the guide rows of the latest updateEPG call; it is replaced on the calling thread and
     * filled later inside the background task.
     */
    private static ArrayList<EPG> epgList;
    /**
     * Shared by all five ad methods: each call swaps in a new empty list, and its callback appends
     * the response body to whatever list the field holds at that moment.
     */
    private static ArrayList<ADs> adsList;

    /**
     * Rewritten by every update method before building its client; account_hash falls back to "0"
     * when nothing is stored under that key.
     */
    private static String accountStored;
    private static SharedPreferences prefs;

    /**
     * Converts density-independent pixels to physical pixels by scaling with the display density
     * and rounding to the nearest int; for example dp 300 at density 2.0 gives 600, and dp 100 at
     * density 1.5 gives 150.
     */
    public static int dpToPx(int dp, Context context) {
        return Math.round(dp*(context.getResources().getDisplayMetrics().density));
    }

    /**
     * Replaces the epg table's rows once the response arrives. If the request fails or returns no
     * body, the table keeps the guide it had.
     */
    public static void updateEPG(final AppDatabase database, final Context context) {
        prefs = context.getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
        accountStored = prefs.getString("account_hash", "0");
        // A client is built per call from the stored hash and PlayerActivity.clientapiURL; enqueue
        // makes the request asynchronous, so this method returns before any guide data exists.
        ApiInterface apiInterface = ApiService.getClient(accountStored, PlayerActivity.clientapiURL).create(ApiInterface.class);
        epgList = new ArrayList<>();
        // GetEPG takes no arguments; the guide arrives as one list that replaces the whole table.
        apiInterface.GetEPG().enqueue(new Callback<List<EPG>>() {
            @Override
            public void onResponse(Call<List<EPG>> call, final Response<List<EPG>> response) {
                // Retrofit leaves body() null for unsuccessful HTTP statuses, so such a response
                // changes nothing.
                if (response.body() != null){
                    // The delete and inserts run in doInBackground, off the thread that delivered
                    // the response; the task reports nothing back when it finishes.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(final Void... params) {
                            // The old guide is replaced only once a new one has arrived.
                            database.epgDao().clearAll();
                            // Rows are inserted one call at a time; the REPLACE strategy in EpgDAO
                            // makes a row whose key already exists overwrite the earlier one
                            // instead of failing.
                            epgList.addAll(response.body());
                            for (EPG epg : epgList) {
                                database.epgDao().insertAll(epg);
                            }
                            Log.d("itv", "EPG Updated");
                            return null;
                        }
                    }.execute();
                }
            }
            // A network or parsing failure is swallowed without logging, leaving the table as it
            // was; epgList stays the empty list created above.
            @Override
            public void onFailure(Call<List<EPG>> call, Throwable t) {
            }
        });
    }

    /**
     * Refreshes the ad table and fills the player screen's ad views: ids 1 to 4 go to the corner
     * slots, 5 and 6 to slots sized in code, 7 to the info-bar slot and 15 to the watermark. The
     * context must be a PlayerActivity, since every view lookup casts to it and a different
     * Activity throws ClassCastException when the response arrives.
     */
    public static void updateADs(AppDatabase database, Context context) {
        // The table is emptied on the calling thread before the request is sent, so after a
        // failure or null body it stays empty until a later call succeeds.
        database.adsDao().clearAll();

        prefs = context.getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
        accountStored = prefs.getString("account_hash", "0");
        ApiInterface apiInterface = ApiService.getClient(accountStored, PlayerActivity.clientapiURL).create(ApiInterface.class);
        // Rebinding the shared field here means an earlier call still awaiting its response will
        // append to this new list when its body arrives.
        adsList = new ArrayList<>();
        apiInterface.GetADs("full","mobile").enqueue(new Callback<List<ADs>>() {
            @Override
            public void onResponse(Call<List<ADs>> call, final Response<List<ADs>> response) {
                if (response.body() != null) {
                    adsList.addAll(response.body());

                    // All rows go in before any lookup, so each findByID below sees this
                    // response's data; an id absent from the body yields null.
                    for (ADs infoADs : adsList) {
                        database.adsDao().insertAll(infoADs);
                    }

                    // The watermark and the record-7 slot only get an image; their visibility is
                    // never touched here, so the layout's default decides whether they show.
                    ADs watermarkADs = AppDatabase.getAppDatabase(context).adsDao().findByID(15);
                    ImageView imageView = ((PlayerActivity) context).findViewById(R.id.watermark);
                    if (watermarkADs != null) {
                        try {
                            // Glide loads asynchronously: the catch sees only exceptions thrown
                            // while starting the request, and a failed download does not reach it.
                            Glide.with(context).load(watermarkADs.getImage()).into(imageView);
                        } catch (Exception e) {
                            // The transparent drawable replaces any image the view already held,
                            // so a previously shown ad does not stay on screen.
                            imageView.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    } else {
                        imageView.setImageResource(R.drawable.transparent);
                    }

                    // Each corner slot becomes VISIBLE only if starting the load did not throw; a
                    // missing record sets the transparent drawable but leaves visibility as it
                    // was.
                    ADs adTopRightADs = AppDatabase.getAppDatabase(context).adsDao().findByID(1);
                    ImageView adTopRightImageView = ((PlayerActivity) context).findViewById(R.id.adTopRight);
                    if (adTopRightADs != null) {
                        try {
                            Glide.with(context).load(adTopRightADs.getImage()).into(adTopRightImageView);
                            // setVisibility runs right after into() returns, before the image has
                            // actually arrived.
                            adTopRightImageView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            adTopRightImageView.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    } else {
                        adTopRightImageView.setImageResource(R.drawable.transparent);
                    }

                    ADs adTopLeftADs = AppDatabase.getAppDatabase(context).adsDao().findByID(2);
                    ImageView adTopLeftImageView = ((PlayerActivity) context).findViewById(R.id.adTopLeft);
                    if (adTopLeftADs != null) {
                        try {
                            Glide.with(context).load(adTopLeftADs.getImage()).into(adTopLeftImageView);
                            adTopLeftImageView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            adTopLeftImageView.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    } else {
                        adTopLeftImageView.setImageResource(R.drawable.transparent);
                    }

                    ADs adBottomRightADs = AppDatabase.getAppDatabase(context).adsDao().findByID(3);
                    ImageView adBottomRightImageView = ((PlayerActivity) context).findViewById(R.id.adBottomRight);
                    if (adBottomRightADs != null) {
                        try {
                            Glide.with(context).load(adBottomRightADs.getImage()).into(adBottomRightImageView);
                            adBottomRightImageView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            adBottomRightImageView.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    } else {
                        adBottomRightImageView.setImageResource(R.drawable.transparent);
                    }

                    ADs adBottomLeftADs = AppDatabase.getAppDatabase(context).adsDao().findByID(4);
                    ImageView adBottomLeftImageView = ((PlayerActivity) context).findViewById(R.id.adBottomLeft);
                    if (adBottomLeftADs != null) {
                        try {
                            Glide.with(context).load(adBottomLeftADs.getImage()).into(adBottomLeftImageView);
                            adBottomLeftImageView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            adBottomLeftImageView.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    } else {
                        adBottomLeftImageView.setImageResource(R.drawable.transparent);
                    }

                    // This slot and the channel-list slot are resized in code. They get a size
                    // when a record exists and collapse to 0 by 0 on a missing record or a
                    // throwing load, so the empty view occupies no layout space.
                    ADs adUnderMenuADs = AppDatabase.getAppDatabase(context).adsDao().findByID(5);
                    ImageView adUnderMenuImageView = ((PlayerActivity) context).findViewById(R.id.adUnderMenu);
                    // The layout params object is edited in place and reapplied with
                    // setLayoutParams, which makes the view re-measure with the new size.
                    ViewGroup.LayoutParams adUnderMenuLP = adUnderMenuImageView.getLayoutParams();
                    if (adUnderMenuADs != null) {
                        try {
                            Glide.with(context).load(adUnderMenuADs.getImage()).into(adUnderMenuImageView);
                            // At density 2.0 this gives 600 by 200 pixels.
                            adUnderMenuLP.width = dpToPx(300, context);
                            adUnderMenuLP.height = dpToPx(100, context);
                            adUnderMenuImageView.setLayoutParams(adUnderMenuLP);
                            adUnderMenuImageView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            adUnderMenuImageView.setImageResource(R.drawable.transparent);
                            // Zero width and height remove the slot from the layout while the view
                            // itself keeps its visibility.
                            adUnderMenuLP.width = 0;
                            adUnderMenuLP.height = 0;
                            adUnderMenuImageView.setLayoutParams(adUnderMenuLP);
                            e.printStackTrace();
                        }
                    } else {
                        adUnderMenuImageView.setImageResource(R.drawable.transparent);
                        adUnderMenuLP.width = 0;
                        adUnderMenuLP.height = 0;
                        adUnderMenuImageView.setLayoutParams(adUnderMenuLP);
                    }

                    ADs adInsideChListADs = AppDatabase.getAppDatabase(context).adsDao().findByID(6);
                    ImageView adInsideChListImageView = ((PlayerActivity) context).findViewById(R.id.adInsideChList);
                    ViewGroup.LayoutParams adInsideChListLP = adInsideChListImageView.getLayoutParams();
                    if (adInsideChListADs != null) {
                        try {
                            Glide.with(context).load(adInsideChListADs.getImage()).into(adInsideChListImageView);
                            // 500 by 100 dp, for example 1000 by 200 pixels at density 2.0.
                            adInsideChListLP.width = dpToPx(500, context);
                            adInsideChListLP.height = dpToPx(100, context);
                            adInsideChListImageView.setLayoutParams(adInsideChListLP);
                            adInsideChListImageView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            adInsideChListImageView.setImageResource(R.drawable.transparent);
                            adInsideChListLP.width = 0;
                            adInsideChListLP.height = 0;
                            adInsideChListImageView.setLayoutParams(adInsideChListLP);
                            e.printStackTrace();
                        }
                    } else {
                        adInsideChListImageView.setImageResource(R.drawable.transparent);
                        adInsideChListLP.width = 0;
                        adInsideChListLP.height = 0;
                        adInsideChListImageView.setLayoutParams(adInsideChListLP);
                    }

                    ADs adAboveInfoBarADs = AppDatabase.getAppDatabase(context).adsDao().findByID(7);
                    ImageView adAboveInfoBarImageView = ((PlayerActivity) context).findViewById(R.id.adAboveInfoBar);
                    if (adAboveInfoBarADs != null) {
                        try {
                            Glide.with(context).load(adAboveInfoBarADs.getImage()).into(adAboveInfoBarImageView);
                        } catch (Exception e) {
                            adAboveInfoBarImageView.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    } else {
                        adAboveInfoBarImageView.setImageResource(R.drawable.transparent);
                    }
                } else {
                    // A null body collapses only the two resized slots; the corner, info-bar and
                    // watermark views keep whatever they were showing.
                    ImageView adUnderMenuImageView = ((PlayerActivity) context).findViewById(R.id.adUnderMenu);
                    ViewGroup.LayoutParams adUnderMenuLP = adUnderMenuImageView.getLayoutParams();
                    adUnderMenuImageView.setImageResource(R.drawable.transparent);
                    adUnderMenuLP.width = 0;
                    adUnderMenuLP.height = 0;
                    adUnderMenuImageView.setLayoutParams(adUnderMenuLP);

                    ImageView adInsideChListImageView = ((PlayerActivity) context).findViewById(R.id.adInsideChList);
                    ViewGroup.LayoutParams adInsideChListLP = adInsideChListImageView.getLayoutParams();
                    adInsideChListImageView.setImageResource(R.drawable.transparent);
                    adInsideChListLP.width = 0;
                    adInsideChListLP.height = 0;
                    adInsideChListImageView.setLayoutParams(adInsideChListLP);
                }
            }

            // On failure nothing is drawn and the table keeps the empty state left by clearAll.
            @Override
            public void onFailure(Call<List<ADs>> call, Throwable t) {
            }
        });
    }

    /**
     * Same fetch-and-store path as updateADs, but only record 14 is shown, in the splash screen's
     * adSplashScreen view; the context must be a SplashScreen.
     */
    public static void updateSplashADs(final AppDatabase database, final Context context) {
        // Cleared before the request, as in updateADs, so a failed request leaves the table empty.
        database.adsDao().clearAll();

        prefs = context.getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
        accountStored = prefs.getString("account_hash", "0");
        ApiInterface apiInterface = ApiService.getClient(accountStored, PlayerActivity.clientapiURL).create(ApiInterface.class);
        adsList = new ArrayList<>();
        apiInterface.GetADs("full","mobile").enqueue(new Callback<List<ADs>>() {
            @Override
            public void onResponse(Call<List<ADs>> call, final Response<List<ADs>> response) {
                if (response.body() != null) {
                    adsList.addAll(response.body());

                    for (ADs infoADs : adsList) {
                        database.adsDao().insertAll(infoADs);
                    }

                    ADs adSplashScreenADs = AppDatabase.getAppDatabase(context).adsDao().findByID(14);
                    // The view is looked up only when record 14 exists; otherwise the splash view
                    // is left exactly as the layout drew it.
                    if (adSplashScreenADs != null) {
                        ImageView adSplashScreenImageView = ((SplashScreen) context).findViewById(R.id.adSplashScreen);
                        try {
                            Glide.with(context).load(adSplashScreenADs.getImage()).into(adSplashScreenImageView);
                        } catch (Exception e) {
                            adSplashScreenImageView.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<List<ADs>> call, Throwable t) {
            }
        });
    }

    /**
     * Shows ad id 8 on a CatchUpActivity or MosaicActivity context. The visibility is set only after the load starts
     * without an exception.
     */
    public static void updateCatchUpMenuADs(AppDatabase database, Context context) {
        // The table is emptied before the request, so every screen that calls an ad method
        // discards the rows stored by the previous screen's call.
        database.adsDao().clearAll();

        prefs = context.getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
        accountStored = prefs.getString("account_hash", "0");
        ApiInterface apiInterface = ApiService.getClient(accountStored, PlayerActivity.clientapiURL).create(ApiInterface.class);
        adsList = new ArrayList<>();
        apiInterface.GetADs("full","mobile").enqueue(new Callback<List<ADs>>() {
            @Override
            public void onResponse(Call<List<ADs>> call, final Response<List<ADs>> response) {
                if (response.body() != null) {
                    adsList.addAll(response.body());

                    for (ADs infoADs : adsList) {
                        database.adsDao().insertAll(infoADs);
                    }

                    // With no record 8 or a null body the catch-up view is not touched at all.
                    ADs adCatchUpMenuADs = AppDatabase.getAppDatabase(context).adsDao().findByID(8);
                    if (adCatchUpMenuADs != null) {
                        // Casting to the base Activity class lets any Activity whose layout
                        // contains adCatchUpMenu use this method.
                        ImageView adCatchUpMenuImageView = ((android.app.Activity) context).findViewById(R.id.adCatchUpMenu);
                        try {
                            Glide.with(context).load(adCatchUpMenuADs.getImage()).into(adCatchUpMenuImageView);
                            adCatchUpMenuImageView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            adCatchUpMenuImageView.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<List<ADs>> call, Throwable t) {
            }
        });
    }

    /**
     * Shows record 9 in MainActivity's adVodMenu view at 600 by 100 dp. It collapses that view to
     * 0 by 0 when the record is missing or starting the load throws, and a null body leaves the
     * view untouched.
     */
    public static void updateVodMenuADs(AppDatabase database, Context context) {
        database.adsDao().clearAll();

        prefs = context.getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
        accountStored = prefs.getString("account_hash", "0");
        ApiInterface apiInterface = ApiService.getClient(accountStored, PlayerActivity.clientapiURL).create(ApiInterface.class);
        adsList = new ArrayList<>();
        apiInterface.GetADs("full","mobile").enqueue(new Callback<List<ADs>>() {
            @Override
            public void onResponse(Call<List<ADs>> call, final Response<List<ADs>> response) {
                if (response.body() != null) {
                    adsList.addAll(response.body());

                    for (ADs infoADs : adsList) {
                        database.adsDao().insertAll(infoADs);
                    }

                    ADs adVodMenuADs = AppDatabase.getAppDatabase(context).adsDao().findByID(9);
                    // The view and its params are fetched before the null check because both
                    // branches resize the view.
                    ImageView adVodMenuImageView = ((MainActivity) context).findViewById(R.id.adVodMenu);
                    ViewGroup.LayoutParams adVodMenuLP = adVodMenuImageView.getLayoutParams();
                    if (adVodMenuADs != null) {
                        try {
                            Glide.with(context).load(adVodMenuADs.getImage()).into(adVodMenuImageView);
                            // At density 1.5 the slot becomes 900 by 150 pixels.
                            adVodMenuLP.width = dpToPx(600, context);
                            adVodMenuLP.height = dpToPx(100, context);
                            adVodMenuImageView.setLayoutParams(adVodMenuLP);
                            adVodMenuImageView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            adVodMenuImageView.setImageResource(R.drawable.transparent);
                            adVodMenuLP.width = 0;
                            adVodMenuLP.height = 0;
                            adVodMenuImageView.setLayoutParams(adVodMenuLP);
                            e.printStackTrace();
                        }
                    } else {
                        adVodMenuImageView.setImageResource(R.drawable.transparent);
                        adVodMenuLP.width = 0;
                        adVodMenuLP.height = 0;
                        adVodMenuImageView.setLayoutParams(adVodMenuLP);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<ADs>> call, Throwable t) {
            }
        });
    }

    /**
     * Shows records 10 to 13 in the four corner views of a VodPlayerActivity context, which must
     * be that class for the casts to succeed.
     */
    public static void updateVodPlayerADs(AppDatabase database, Context context) {
        database.adsDao().clearAll();

        prefs = context.getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
        accountStored = prefs.getString("account_hash", "0");
        ApiInterface apiInterface = ApiService.getClient(accountStored, PlayerActivity.clientapiURL).create(ApiInterface.class);
        adsList = new ArrayList<>();
        apiInterface.GetADs("full","mobile").enqueue(new Callback<List<ADs>>() {
            @Override
            public void onResponse(Call<List<ADs>> call, final Response<List<ADs>> response) {
                if (response.body() != null) {
                    adsList.addAll(response.body());

                    for (ADs infoADs : adsList) {
                        database.adsDao().insertAll(infoADs);
                    }

                    // Unlike the player screen, there is no else branch: a missing record leaves
                    // its corner view untouched, and a view is looked up only when its record
                    // exists.
                    ADs topRightADs = AppDatabase.getAppDatabase(context).adsDao().findByID(10);
                    if (topRightADs != null) {
                        ImageView topRightImageView = ((VodPlayerActivity) context).findViewById(R.id.adTopRightVod);
                        try {
                            Glide.with(context).load(topRightADs.getImage()).into(topRightImageView);
                            topRightImageView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            topRightImageView.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    }

                    ADs topLeftADs = AppDatabase.getAppDatabase(context).adsDao().findByID(11);
                    if (topLeftADs != null) {
                        ImageView topLeftImageView = ((VodPlayerActivity) context).findViewById(R.id.adTopLeftVod);
                        try {
                            Glide.with(context).load(topLeftADs.getImage()).into(topLeftImageView);
                            topLeftImageView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            topLeftImageView.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    }

                    ADs bottomRightADs = AppDatabase.getAppDatabase(context).adsDao().findByID(12);
                    if (bottomRightADs != null) {
                        ImageView bottomRightImageView = ((VodPlayerActivity) context).findViewById(R.id.adBottomRightVod);
                        try {
                            Glide.with(context).load(bottomRightADs.getImage()).into(bottomRightImageView);
                            bottomRightImageView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            bottomRightImageView.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    }

                    ADs bottomLeftADs = AppDatabase.getAppDatabase(context).adsDao().findByID(13);
                    if (bottomLeftADs != null) {
                        ImageView bottomLeftImageView = ((VodPlayerActivity) context).findViewById(R.id.adBottomLeftVod);
                        try {
                            Glide.with(context).load(bottomLeftADs.getImage()).into(bottomLeftImageView);
                            bottomLeftImageView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            bottomLeftImageView.setImageResource(R.drawable.transparent);
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Failures are ignored; the corner views stay as they were and the ad table stays
            // empty after the earlier clearAll.
            @Override
            public void onFailure(Call<List<ADs>> call, Throwable t) {
            }
        });
    }
}
