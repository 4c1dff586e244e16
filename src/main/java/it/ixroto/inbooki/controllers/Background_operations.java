/*
 * Sets up repeating background refreshes and records the current season in the "background_data"
 * preferences. The constructor builds a Timer whose task posts to a Handler, so each
 * Background_task is created and executed on the thread that constructed this object, not on the
 * timer's thread. The timer is scheduled only when some location provider is allowed, but the
 * season is written on every construction. The repeats continue until stop() cancels the timer.
 */
package it.ixroto.inbooki.controllers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class Background_operations {

    private Context context;
    private Timer timer;
    private Background_task performBackgroundTask;


    public Background_operations(final Application app, final Context context, final boolean GPSEnabled, final boolean login){

        this.context = context;
        // Handler() binds to the constructing thread's Looper, so that thread must have one. Posts
        // from the timer thread land there.
        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {

                    public void run() {
                        try {
                            // A fresh task is built on every tick because an AsyncTask instance
                            // can be executed only once.
                            performBackgroundTask = new Background_task(app, context, GPSEnabled, login);
                            performBackgroundTask.execute();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };

        // se è disponibile la localizzazione allora prova ad ottenere informazioni meteo
        if (isLocationServiceAvaiable(context)){
            // The first run is immediate, then it repeats every 15 * 60 * 1000 = 900000 ms, which
            // is fifteen minutes.
            timer.schedule(doAsynchronousTask, 0, 15 * 60 * 1000);
        }

       // aggiorna la stagione
       final SharedPreferences prefs = this.context.getSharedPreferences("background_data", context.MODE_PRIVATE);
       SharedPreferences.Editor editor = prefs.edit();
       editor.putString("season", getSeason());
       editor.commit();

    }

    /**
     * Maps today's date to a season. The boundaries are 21 March, 21 June, 23 September and 21
     * December, and each boundary day already belongs to the new season. Example: 22 June gives
     * month 6, which enters the 3–6 branch; day 22 >= 21, so the result is SUMMER. 20 December
     * returns AUTUMN, and 21 December returns WINTER.
     */
    public String getSeason(){
        // recupera la stagione
        final Calendar c = Calendar.getInstance();

        int currentMonth = c.get(Calendar.MONTH) + 1;
        int currentDay = c.get(Calendar.DAY_OF_MONTH);

        if (currentMonth == 12 || currentMonth <= 3){
            if (currentMonth == 12 && currentDay < 21){
                return "AUTUMN";
            }
            else {
                if (currentMonth == 3 && currentDay >= 21){
                    return "SPRING";
                }
                else {
                    return "WINTER";
                }
            }
        }
        else {
            if (3 <= currentMonth && currentMonth <= 6){
                if (currentMonth == 3 && currentDay < 21){
                    return "WINTER";
                }
                else {
                    if (currentMonth == 6 && currentDay >= 21){
                        return "SUMMER";
                    }
                    else {
                        return "SPRING";
                    }
                }
            }else {
                if (6 <= currentMonth && currentMonth <= 9){
                    if (currentMonth == 6 && currentDay < 21){
                        return "SPRING";
                    }
                    else {
                        if (currentMonth == 9 && currentDay >= 23){
                            return "AUTUMN";
                        }
                        else{
                            return "SUMMER";
                        }
                    }

                }else {
                    return "AUTUMN";
                }
            }

        }

    }

    public void stop(){
        timer.cancel();
    }

    public boolean isLocationServiceAvaiable(Context context) {
        // A null or empty allowed-providers setting counts as unavailable, and in that case the
        // constructor never schedules the weather timer.
        String location_providers = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (location_providers == null || location_providers.equals("")){
            return false;
        }
        else {
            return true;
        }

    }

}
