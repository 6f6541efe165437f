/*
 * Turns JSON arrays into model objects: per-category stream lists, flat stream and episode lists,
 * EPG channel lists and per-channel programme lists. Every method is static and walks its input
 * array by index. Required keys are copied with getInt or getString, which throw JSONException
 * when the key is absent; optional keys are copied only when present and not JSON null. The stream
 * methods pick one image URL per item from an images object by size key and type. getEpgWeek also
 * stores its result in the shared static map mWeekProgramHashMap, so entries from earlier calls
 * stay in the map and are returned with later ones.
 */
package nordadex.cloudio.droid100.parsers;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nordadex.cloudio.droid100.model.BaseStreamModel;
import nordadex.cloudio.droid100.model.CategoryModel;
import nordadex.cloudio.droid100.model.StreamsModel;

public class BaseStreamModelParser {
    /**
     * Shared by all callers and all calls to getEpgWeek, keyed by the date passed in and kept in
     * ascending date order by TreeMap's Date comparison. TreeMap is not synchronized, so
     * concurrent calls need outside coordination, and a Date must not be changed after it is used
     * as a key.
     */
    public static TreeMap<Date,ArrayList<StreamsModel>> mWeekProgramHashMap= new TreeMap<Date, ArrayList<StreamsModel>>();
    /**
     * Returns one StreamsModel per element of response. Each holds a CategoryModel built from the
     * element's id and name, plus the streams found under the nested array chosen by type. The
     * type match ignores case, so "GET_SHOWS" also selects "shows".
     */
    public static ArrayList<StreamsModel> getStreamsArrayForCategories(JSONArray response, String type) throws JSONException {
        ArrayList<StreamsModel> streams = new ArrayList<StreamsModel>();
        StreamsModel streamsObject;
        for (int i = 0; i < response.length(); i++) {
            streamsObject = new StreamsModel();
            CategoryModel category = new CategoryModel();
            JSONObject categoryJSONObject = response.getJSONObject(i);
            category.id = categoryJSONObject.getInt("id");
            category.title = categoryJSONObject.getString("name");

            streamsObject.category = category;


            ArrayList<BaseStreamModel> bsmArray = new ArrayList<BaseStreamModel>();
            BaseStreamModel bsm;
            // Starts empty, so a type matching none of the five branches gives the category an
            // empty stream list instead of failing. A matching type whose key is missing makes
            // getJSONArray throw.
            JSONArray streamsJSONArray = new JSONArray();
            if(type.equalsIgnoreCase("get_shows")){
                streamsJSONArray= categoryJSONObject.getJSONArray("shows");
                Log.d("shows",streamsJSONArray.toString());
            }else if(type.equalsIgnoreCase("get_music")){
                streamsJSONArray= categoryJSONObject.getJSONArray("music");
                Log.d("music",streamsJSONArray.toString());
            }else if (type.equalsIgnoreCase("get_series")){
                streamsJSONArray= categoryJSONObject.getJSONArray("series");
                Log.d("music",streamsJSONArray.toString());
            }else if (type.equalsIgnoreCase("get_videos")){
                streamsJSONArray= categoryJSONObject.getJSONArray("videos");
                Log.d("videos",streamsJSONArray.toString());
            }else if (type.equalsIgnoreCase("get_channels")){
                streamsJSONArray= categoryJSONObject.getJSONArray("channels");

                Log.d("videos",streamsJSONArray.toString());
            }

            // Each stream must have id and name or the whole call throws. Every other field is
            // copied only when its key exists and is not JSON null; otherwise the model keeps its
            // default.
            for (int j = 0; j < streamsJSONArray.length(); j++) {


                bsm = new BaseStreamModel();
                JSONObject streamJSONObject = streamsJSONArray.getJSONObject(j);
                bsm.id = streamJSONObject.getInt("id");

                bsm.name = streamJSONObject.getString("name");

                if (!streamJSONObject.isNull("media_type"))
                    bsm.mediaType = streamJSONObject.getString("media_type");

                if (!streamJSONObject.isNull("description"))
                    bsm.description = streamJSONObject.getString("description");

                if (!streamJSONObject.isNull("streaming_url")) {

                    bsm.streamUrl = streamJSONObject.getString("streaming_url");
                }
                if (!streamJSONObject.isNull("trailer_streaming_url")) {
                    bsm.trailerUrl = streamJSONObject.getString("trailer_streaming_url");
                }
                if (!streamJSONObject.isNull("year_of_production"))
                    bsm.yearOfProduction = streamJSONObject.getString("year_of_production");

                if (!streamJSONObject.isNull("director"))
                    bsm.director = streamJSONObject.getString("director");


                if (!streamJSONObject.isNull("starring"))
                    bsm.starring = streamJSONObject.getString("starring");

                if (!streamJSONObject.isNull("length"))
                    bsm.duration = streamJSONObject.getString("length");

                // Size keys are checked in the object's key iteration order, and each qualifying
                // key overwrites value, so the last qualifying key wins. 264x198 qualifies for
                // every type, 223x330 only for shows, series and videos, and 125x125 only for
                // music. For example, with type get_music and keys 264x198 then 125x125, imageUrl
                // is the 125x125 URL; with the keys in reverse order it is the 264x198 URL.
                if (!streamJSONObject.isNull("images")) {
                    JSONObject imageJSONObject = streamJSONObject.getJSONObject("images");
                    Iterator<String> iter = imageJSONObject.keys();
                    String key;
                    String value = null;
                    while (iter.hasNext()) {
                        key = iter.next();
                        // The catch discards a JSONException from get, so one key cannot stop the
                        // scan of the remaining keys.
                        try {
                            if (key.equals("264x198")) {
                                value = (String) imageJSONObject.get(key);
                            }
                            if(key.equals("223x330")){
                               if(type.equalsIgnoreCase("get_shows")||type.equalsIgnoreCase("get_series")||type.equalsIgnoreCase("get_videos")){
                                   value = (String) imageJSONObject.get(key);
                               }
                            }
                            if(key.equals("125x125")){
                                if(type.equalsIgnoreCase("get_music")){
                                    value = (String) imageJSONObject.get(key);
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                    // Assigned even when no key qualified, which gives null. When images is absent
                    // or null, this field is left untouched.
                    bsm.imageUrl = value;
                }

                bsmArray.add(bsm);
            }
            streamsObject.baseStreamModelArray = bsmArray;


            streams.add(streamsObject);
        }


        return streams;

    }

    /**
     * Reads a flat array of episodes. Unlike the category streams, id, name, description and
     * streaming_url are all required here, so one missing key throws JSONException and no list is
     * returned. Only the 264x198 image is taken, whatever other sizes exist.
     */
    public static ArrayList<BaseStreamModel> getEpisodesResults(JSONArray response) throws JSONException {
        ArrayList<BaseStreamModel> bsmArray = new ArrayList<BaseStreamModel>();
        BaseStreamModel bsm;
        for (int i = 0; i < response.length(); i++) {

            bsm = new BaseStreamModel();
            JSONObject categoryJSONObject = response.getJSONObject(i);
            bsm.id= categoryJSONObject.getInt("id");
            bsm.name = categoryJSONObject.getString("name");
            bsm.description = categoryJSONObject.getString("description");
            bsm.streamUrl= categoryJSONObject.getString("streaming_url");

            if (!categoryJSONObject.isNull("images")) {
                JSONObject imageJSONObject = categoryJSONObject.getJSONObject("images");
                Iterator<String> iter = imageJSONObject.keys();
                String key;
                String value = null;
                while (iter.hasNext()) {
                    key = iter.next();
                    try {
                        if (key.equals("264x198")) {
                            value = (String) imageJSONObject.get(key);
                        }

                    } catch (JSONException e) {

                    }
                }
                // Null when images has no 264x198 key.
                bsm.imageUrl = value;
            }
            bsmArray.add(bsm);
        }



        return bsmArray;

    }
    /**
     * Reads a flat array of streams with no category wrapper. Exactly one image size applies per
     * type: 432x640 for shows, series and videos; 125x125 for music; 640x470 for channels.
     */
    public static ArrayList<BaseStreamModel> getPopularStreamsForCategories(JSONArray response, String type) throws JSONException {
        ArrayList<BaseStreamModel> streams = new ArrayList<BaseStreamModel>();
        BaseStreamModel bsm ;
        for (int i = 0; i < response.length(); i++) {

            bsm = new BaseStreamModel();
            JSONObject streamJSONObject = response.getJSONObject(i);
            bsm.id = streamJSONObject.getInt("id");

            bsm.name = streamJSONObject.getString("name");

            if (!streamJSONObject.isNull("media_type"))
                bsm.mediaType = streamJSONObject.getString("media_type");

            if (!streamJSONObject.isNull("description"))
                bsm.description = streamJSONObject.getString("description");


            if (!streamJSONObject.isNull("streaming_url")) {

                bsm.streamUrl = streamJSONObject.getString("streaming_url");
            }
            if (!streamJSONObject.isNull("trailer_streaming_url")) {
                bsm.trailerUrl = streamJSONObject.getString("trailer_streaming_url");
            }
            if (!streamJSONObject.isNull("year_of_production"))
                bsm.yearOfProduction = streamJSONObject.getString("year_of_production");

            if (!streamJSONObject.isNull("director"))
                bsm.director = streamJSONObject.getString("director");


            if (!streamJSONObject.isNull("starring"))
                bsm.starring = streamJSONObject.getString("starring");

            if (!streamJSONObject.isNull("length"))
                bsm.duration = streamJSONObject.getString("length");

            // Uses the same last-match loop as above, but each size belongs to one type group. A
            // given type can therefore match at most one key, so key order does not matter. A type
            // outside all groups leaves imageUrl null.
            if (!streamJSONObject.isNull("images")) {
                JSONObject imageJSONObject = streamJSONObject.getJSONObject("images");
                Iterator<String> iter = imageJSONObject.keys();
                String key;
                String value = null;
                while (iter.hasNext()) {
                    key = iter.next();
                    try {
                        if (key.equals("432x640")) {
                            if (type.equalsIgnoreCase("get_shows") || type.equalsIgnoreCase("get_series") || type.equalsIgnoreCase("get_videos")) {
                                value = (String) imageJSONObject.get(key);
                                Log.d("432x640", value);
                            }
                        }
                        if (key.equals("125x125")) {
                            if (type.equalsIgnoreCase("get_music")) {
                                value = (String) imageJSONObject.get(key);
                                Log.d("125x125", value);
                            }
                        }
                        if (key.equals("640x470")) {
                            if (type.equalsIgnoreCase("get_channels")) {
                                value = (String) imageJSONObject.get(key);
                                Log.d("640x470", value);
                            }
                        }
                    } catch (JSONException e) {
                    }

                }
                bsm.imageUrl = value;
            }
            streams.add(bsm);
        }
        return streams;
    }

    /**
     * Builds a flat list of channels from id and name only, with no programme data.
     */
    public static ArrayList<CategoryModel> getEpgChannels(JSONArray response)
            throws JSONException {
        CategoryModel category;
        ArrayList<CategoryModel> channels = new ArrayList<CategoryModel>();
        for (int i = 0; i < response.length(); i++) {
            category = new CategoryModel();
            JSONObject categoryJSONObject = response.getJSONObject(i);
            category.id = categoryJSONObject.getInt("id");
            category.title = categoryJSONObject.getString("name");

            Log.d("CHANNELS",category.id+"/"+ category.title);
            channels.add(category);
        }
        return channels;
    }

    /**
     * Returns one StreamsModel per channel. Its CategoryModel holds the channel's id, name,
     * streaming_url and description, all of which are required. Its list holds the channel's
     * programme entries in input order.
     */
    public static ArrayList<StreamsModel> getEpgDetailsForChannel(JSONArray response)
            throws JSONException {
        CategoryModel category;
        StreamsModel streamsObject;
        ArrayList<StreamsModel> channelsProgramme = new ArrayList<StreamsModel>();
        for (int i = 0; i < response.length(); i++) {
            streamsObject = new StreamsModel();
            category = new CategoryModel();
            JSONObject categoryJSONObject = response.getJSONObject(i);
            category.id = categoryJSONObject.getInt("id");
            category.title = categoryJSONObject.getString("name");
            category.streamingUrl = categoryJSONObject.getString("streaming_url");
            category.description = categoryJSONObject.getString("description");
            streamsObject.category = category;

            ArrayList<BaseStreamModel> bsmArray = new ArrayList<BaseStreamModel>();
            BaseStreamModel bsm;
            JSONArray streamsJSONArray = categoryJSONObject.getJSONArray("programme");
            Log.d("programme", streamsJSONArray.toString());

            // Each programme entry needs id, title, category, start_time, end_time and duration.
            // Title is stored as name, and the times and duration are kept as raw strings without
            // parsing. Only description may be absent or null.
            for (int j = 0; j < streamsJSONArray.length(); j++) {

                bsm = new BaseStreamModel();
                JSONObject streamJSONObject = streamsJSONArray.getJSONObject(j);
                bsm.id = streamJSONObject.getInt("id");
                bsm.name = streamJSONObject.getString("title");
                if (!streamJSONObject.isNull("description"))
                    bsm.description = streamJSONObject.getString("description");

                bsm.category = streamJSONObject.getString("category");

                bsm.startTime = streamJSONObject.getString("start_time");
                bsm.endTime = streamJSONObject.getString("end_time");

                bsm.duration = streamJSONObject.getString("duration");
                bsmArray.add(bsm);
            }
            streamsObject.baseStreamModelArray = bsmArray;


            channelsProgramme.add(streamsObject);
        }
        return channelsProgramme;
    }

    /**
     * Has the same shape as getEpgDetailsForChannel, but keeps only channels whose id equals
     * channelId and does not read streaming_url. The result is empty when no id matches, and holds
     * several entries if the id repeats. Because id is read from every element before comparing,
     * an element without id throws even when it is not the wanted channel.
     */
    public static ArrayList<StreamsModel> getEpgDetailsForCurrentChannel(JSONArray response, int channelId)
            throws JSONException {
        CategoryModel category;
        StreamsModel streamsObject;
        ArrayList<StreamsModel> channelsProgramme = new ArrayList<StreamsModel>();
        for (int i = 0; i < response.length(); i++) {
            // Allocated on every pass but added only when the id matches; otherwise it is
            // discarded.
            streamsObject = new StreamsModel();
            category = new CategoryModel();
            JSONObject categoryJSONObject = response.getJSONObject(i);
            if(channelId==categoryJSONObject.getInt("id")){
                category.id = categoryJSONObject.getInt("id");
                category.title = categoryJSONObject.getString("name");
                category.description = categoryJSONObject.getString("description");
                streamsObject.category = category;

                ArrayList<BaseStreamModel> bsmArray = new ArrayList<BaseStreamModel>();
                BaseStreamModel bsm;
                JSONArray streamsJSONArray = categoryJSONObject.getJSONArray("programme");
                Log.d("programme", streamsJSONArray.toString());

                for (int j = 0; j < streamsJSONArray.length(); j++) {

                    bsm = new BaseStreamModel();
                    JSONObject streamJSONObject = streamsJSONArray.getJSONObject(j);
                    bsm.id = streamJSONObject.getInt("id");
                    bsm.name = streamJSONObject.getString("title");
                    if (!streamJSONObject.isNull("description"))
                        bsm.description = streamJSONObject.getString("description");

                    bsm.category = streamJSONObject.getString("category");

                    bsm.startTime = streamJSONObject.getString("start_time");
                    bsm.endTime = streamJSONObject.getString("end_time");

                    bsm.duration = streamJSONObject.getString("duration");
                    bsmArray.add(bsm);
                }
                streamsObject.baseStreamModelArray = bsmArray;


                channelsProgramme.add(streamsObject);}
        }
        return channelsProgramme;
    }

    /**
     * Parses one day's programme for all channels and stores the resulting list in
     * mWeekProgramHashMap under date. This replaces any earlier list for an equal Date. Returns
     * the shared map itself, so it also holds every date stored by earlier calls. For example,
     * calling with Monday and then Tuesday returns a map holding both, Monday first.
     */
    public static TreeMap<Date,ArrayList<StreamsModel>> getEpgWeek(Date date,JSONArray response)
            throws JSONException {
        CategoryModel category;
        StreamsModel streamsObject;
        ArrayList<StreamsModel> channelsProgramme = new ArrayList<StreamsModel>();
        for (int i = 0; i < response.length(); i++) {
            streamsObject = new StreamsModel();
            category = new CategoryModel();
            JSONObject categoryJSONObject = response.getJSONObject(i);
            category.id = categoryJSONObject.getInt("id");
            category.title = categoryJSONObject.getString("name");
            category.description = categoryJSONObject.getString("description");
            streamsObject.category = category;

            ArrayList<BaseStreamModel> bsmArray = new ArrayList<BaseStreamModel>();
            BaseStreamModel bsm;
            JSONArray streamsJSONArray = categoryJSONObject.getJSONArray("programme");
            Log.d("programme", streamsJSONArray.toString());

            for (int j = 0; j < streamsJSONArray.length(); j++) {

                    bsm = new BaseStreamModel();
                    JSONObject streamJSONObject = streamsJSONArray.getJSONObject(j);
                    bsm.id = streamJSONObject.getInt("id");
                    bsm.name = streamJSONObject.getString("title");
                    if (!streamJSONObject.isNull("description"))
                        bsm.description = streamJSONObject.getString("description");

                    bsm.category = streamJSONObject.getString("category");

                    bsm.startTime = streamJSONObject.getString("start_time");
                    bsm.endTime = streamJSONObject.getString("end_time");

                    bsm.duration = streamJSONObject.getString("duration");
                    bsmArray.add(bsm);
                }
                streamsObject.baseStreamModelArray = bsmArray;
                channelsProgramme.add(streamsObject);
            // Runs once per channel with the same list object, so the entry ends up pointing at
            // the full list. With an empty response no put happens, and any earlier entry for this
            // date remains.
            mWeekProgramHashMap.put(date,channelsProgramme);
            }

        return mWeekProgramHashMap;
    }

}
