/*
 * Runs one background refresh and always records the current part of the day. When the device is
 * online and the "localization" user preference is on (default true), it also reads the last
 * network location. It then fetches current conditions from a weather web service and reduces them
 * to weather and temperature labels. The labels go into the "background_data" preferences. They
 * are also passed, with the part of the day, to the library database helper obtained from the
 * Application, which must be a Db_library_global. A caught network or JSON error skips only the
 * weather update, and the editor is committed once at the end.
 */
package it.ixroto.inbooki.controllers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import it.ixroto.inbooki.data_structures.Db_library_global;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Background_task extends AsyncTask<Void, Void, Void> {

    /**
     * Coordinates of the fix used in the request. Without GPS they are also saved to preferences.
     */
    private double w_latitude;
    private double w_longitude;
    private Context context;
    private Application app;
    /**
     * Both flags are unboxed in doInBackground, so they must not be null. login picks the
     * default-conditions fallback, and GPSEnabled decides whether coordinates are saved.
     */
    private Boolean login;
    private Boolean GPSEnabled;

    // pass the activity's context
    public Background_task(Application app, Context context, Boolean GPSEnabled, Boolean login){
        this.context = context;
        this.login = login;
        this.GPSEnabled = GPSEnabled;
        this.app = app;
    }


    protected Void doInBackground(Void... p) {

        final SharedPreferences prefs = context.getSharedPreferences("background_data", context.MODE_PRIVATE);
        final SharedPreferences user_prefs = context.getSharedPreferences("userPrefs", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Computed before any network work so it is stored even when the online branch is skipped.
        final String daytime = getDaytime();

        if (this.isOnline() && user_prefs.getBoolean("localization", true)) {

            LocationManager locationManager = null;
            // Queries the system service until it returns a manager; this loop has no retry limit.
            while (locationManager == null) {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            int cont = 0;

            // Rereads the cached network fix up to 100 more times with no delay. If it is still
            // null, the login fallback further down applies.
            while (location == null && cont < 100) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                cont++;
            }
            if (location != null) {

                w_latitude = location.getLatitude();
                w_longitude = location.getLongitude();
                String sUrl = "http://api.worldweatheronline.com/free/v1/weather.ashx?q="
                        + this.w_latitude
                        + "," + this.w_longitude
                        + "&format=json&num_of_days=2&key=YOUR_API_KEY";
                try {
                    URL url = new URL(sUrl);
                    URLConnection conn = url.openConnection();
                    conn.setDoOutput(true);
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    String res = "";
                    try {
                        // Lines are joined with no separator between them, which the JSON parser
                        // does not need.
                        while ((line = rd.readLine()) != null) {
                            res += line;
                        }
                    } finally {
                        rd.close();
                    }
                    JSONObject jobj = new JSONObject(res);
                    JSONObject data = jobj.getJSONObject("data");
                    JSONArray current_condition = data.getJSONArray("current_condition");
                    // Only the first entry of current_condition is read. An empty array throws
                    // JSONException, which skips the update.
                    JSONObject cond = (JSONObject) current_condition.get(0);

                    String temp_c = cond.getString("temp_C");
                    String weatherCode = cond.getString("weatherCode");

                    int actual_temp_c = Integer.parseInt(temp_c);

                    String temperature = null;
                    String weather;
                    // Temperature bands: 6 or below is FREEZY, 7–17 is COLD, 18–24 is NICE, and 25
                    // or above is HOT. For example, 20 passes > 6, fails >= 25, and lands in NICE.
                    if (actual_temp_c > 6) {
                        if (actual_temp_c >= 25) {
                            // hot
                            temperature = "HOT";
                        } else {
                            if (actual_temp_c >= 7 && actual_temp_c < 18) {
                                // cold
                                temperature = "COLD";
                            }
                            if (actual_temp_c >= 18 && actual_temp_c < 25) {
                                // nice
                                temperature = "NICE";
                            }
                        }

                    } else {
                        // freezy
                        temperature = "FREEZY";

                    }

                    // A code missing from every list gives a null weather, which is stored and
                    // passed on as it is.
                    weather = getWeatherFromCode(Integer.parseInt(weatherCode));
                    editor.putString("weather", weather);
                    editor.putString("temperature", temperature);

                    // The network-derived coordinates are kept in preferences as strings only when
                    // GPS is not enabled.
                    if (!GPSEnabled) {
                        editor.putString("latitude", Double.toString(w_latitude));
                        editor.putString("longitude", Double.toString(w_longitude));
                    }

                    ((Db_library_global) this.app).getLibDBHelper().updateBackgroundConditionsFromTask(weather, temperature, daytime);

                } catch (MalformedURLException e2) {
                    // Failures are only printed. The database is not updated, but daytime is still
                    // committed below.
                    e2.printStackTrace();

                } catch (IOException e1) {
                    e1.printStackTrace();

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else if (login) {
                // Se la posizione è ancora null usa condizioni predefinite
                ((Db_library_global) this.app).getLibDBHelper().updateBackgroundConditionsFromTask("SUNNY", "NICE", daytime);
            }
        }

        // Runs on every path that does not throw past the catch clauses, including offline or with
        // localization off.
        editor.putString("daytime", daytime);
        editor.commit();
        return null;
    }


    /**
     * Buckets HOUR_OF_DAY (0–23): 22–3 is NIGHT, 4–11 is MORNING, 12–17 is AFTERNOON and 18–21 is
     * EVENING. For example, hour 3 matches <= 3 and gives NIGHT, while hour 4 gives MORNING. These
     * ranges cover every hour Calendar returns.
     */
    public String getDaytime() {
        final Calendar c = Calendar.getInstance();

        int currentHour = c.get(Calendar.HOUR_OF_DAY);

        if (currentHour >= 22 || currentHour <= 3) {
            return "NIGHT";
        } else {
            if (currentHour == 4 || (5 <= currentHour && currentHour <= 11)) {
                return "MORNING";
            } else {
                if (currentHour == 12 || (13 <= currentHour && currentHour <= 17)) {
                    return "AFTERNOON";
                } else {
                    if (currentHour == 18 || (19 <= currentHour && currentHour <= 21)) {
                        return "EVENING";
                    } else {
                        return null;
                    }
                }

            }
        }
    }

    /**
     * Sorts the service's numeric condition codes into SNOWY, RAINY, CLOUDY or SUNNY by exact
     * membership, checked in that order. A code found in no list returns null.
     */
    public String getWeatherFromCode(int weatherCode){
        if ( weatherCode == 395 || weatherCode == 392 || weatherCode == 371 || weatherCode == 378 ||
                weatherCode == 365 || weatherCode == 362 || weatherCode == 350 || weatherCode == 338 ||
                weatherCode == 335 || weatherCode == 332 || weatherCode == 329 || weatherCode == 326 ||
                weatherCode == 323 || weatherCode == 310 || weatherCode == 317 || weatherCode == 230 ||
                weatherCode == 227 || weatherCode == 182 || weatherCode == 179){
            return "SNOWY";
        }else {
            if (weatherCode == 389 || weatherCode == 386 || weatherCode == 377 || weatherCode == 374 ||
                    weatherCode == 359 || weatherCode == 356 || weatherCode == 353 || weatherCode == 314 ||
                    weatherCode == 311 || weatherCode == 308 || weatherCode == 305 || weatherCode == 302 ||
                    weatherCode == 299 || weatherCode == 296 || weatherCode == 293 || weatherCode == 284 ||
                    weatherCode == 281 || weatherCode == 266 || weatherCode == 263 || weatherCode == 260 ||
                    weatherCode == 200 || weatherCode == 185 || weatherCode == 176){
                return "RAINY";
            }else {
                if (weatherCode == 248 || weatherCode == 143 || weatherCode == 122 || weatherCode == 119){
                    return "CLOUDY";
                }else {
                    if (weatherCode == 113 || weatherCode == 116){
                        return "SUNNY";
                    }else {
                        return null;
                    }
                }
            }
        }

    }

    public boolean isOnline() {
        // Online means an active network that is connected or connecting. With no active network
        // the result is false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


}
