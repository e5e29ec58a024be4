/*
 * Retrofit declarations of the API server's endpoints, each a path relative to the client's base
 * URL, except downloadFileByUrl, whose @Url argument gives the whole address. GET calls carry
 * their arguments as query parameters; POST calls send a list or object as a body written by Gson,
 * and Gson reads every answer back into the declared type.
 */
package com.braralin.network;

import com.braralin.localDB.ADs;
import com.braralin.localDB.EPG;
import com.braralin.objects.AuthData;
import com.braralin.objects.AuthObj;
import com.braralin.objects.Bouquet;
import com.braralin.objects.Channel;
import com.braralin.objects.ChannelEPG;
import com.braralin.objects.Genre;
import com.braralin.objects.Season;
import com.braralin.objects.SectionDataModel;
import com.braralin.objects.Serie;
import com.braralin.objects.SlaveToken;
import com.braralin.objects.Type;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The API server's calls. ApiService adds the account (ac) and, where given, the device (u, m)
 * to each of them; lists and objects go as JSON bodies.
 */
public interface ApiInterface {
    @GET("getepg.php")
    Call<List<EPG>> GetEPG();

    @GET("getads.php")
    Call<List<ADs>> GetADs(@Query("company") String company, @Query("device") String device);

    @GET("getbouquets.php")
    Call<List<Bouquet>> GetBouquets();

    @GET("getchannels.php")
    Call<List<Channel>> GetChannels();

    /**
     * The channel id goes as chid, e.g. 12 becomes getchannelepg.php?chid=12, before ApiService
     * appends its own parameters.
     */
    @GET("getchannelepg.php")
    Call<List<ChannelEPG>> GetChannelEPG(@Query("chid") int channelId);

    /**
     * The answer is a bare integer, read by Gson as the call's result.
     */
    @GET("logout.php")
    Call<Integer> logout();

    @GET("logoutdevice.php")
    Call<Integer> logoutDevice(@Query("id") int id);

    @GET("authslave.php")
    Call<SlaveToken> AuthSlave();

    @GET("getmasterauth.php")
    Call<SlaveToken> GetMasterAuth();

    @Streaming
    @GET
    Call<ResponseBody> downloadFileByUrl(@Url String fileUrl);

    @POST("gethomeimages.php")
    Call<String[]> GetHomeImages(@Body List<Type> types);

    @POST("getgenres.php")
    Call<List<Genre>> GetGenres(@Body List<Genre> genres);

    /** Called with a list of Request (paging) and of Genre (a genre's items). */
    @SuppressWarnings("rawtypes")
    @POST("getitems.php")
    Call<List<Type>> GetItems(@Body List requests);

    /**
     * No parameters of its own: the account added by ApiService is all the server gets.
     */
    @GET("getsections.php")
    Call<List<SectionDataModel>> GetSections();

    @POST("getseasons.php")
    Call<List<Season>> GetSeasons(@Body List<Type> types);

    @POST("getserie.php")
    Call<Serie> GetSerie(@Body List<Type> types);

    @POST("authenticate.php")
    Call<AuthObj> Authenticate(@Body AuthData authData);
}
