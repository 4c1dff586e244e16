package it.ixroto.inbooki.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import it.ixroto.inbooki.data_structures.data_book_cond;
import it.ixroto.inbooki.data_structures.data_reading_conds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contr_conditions_controller {

    /**
     * Used only to reach the "background_data" preferences for automatic mode and the user
     * position.
     */
    private Context context;

    public Contr_conditions_controller (Context context){

        //Costruttore
        this.context=context;

    }

    /**
     * Checks only AGETO, AGEFROM, SEX, CHAPTERREQUIRED and CHAPTERAVOIDED. Other condition types
     * are ignored. The first failing condition returns false, and an empty array returns true.
     * Every element must be a JSONObject with a "type" key, or the cast or getString throws.
     */
    public boolean isMinimumAccepted (data_book_cond book_settings, JSONArray to_control_settings) throws JSONException{

        //Funzione che data una lista di condizioni su capitoli: restituisce true se
        //book_settings soddisfa le condizioni per poter abilitare una PULSANTIERA
        //di un capitolo (candena o passkey) altrimenti false (entrambe
        //CONDIZIONI USATE PER ESCLUDERE IL COLLEGAMENTO CON UN CAPITOLO SUCCESSIVO)

        for (int i=0;i<to_control_settings.length(); i++){

            //estraggo la currente condizione
            JSONObject cur_cond= (JSONObject) to_control_settings.get(i);
            String type=cur_cond.getString("type");  //tipo della condizione

            if (type.equals("AGETO")){

                //estraggo l'eta' dell'utente
                int userAge=book_settings.getReading_conds().getAge().getInt("value");
                int chapAge=cur_cond.getInt("ageto");

                // The upper bound is inclusive. Example: ageto 12 lets age 12 pass, while 13
                // fails.
                if (userAge>chapAge){
                    return false;
                }

            }

            if (type.equals("AGEFROM")){

                //estraggo l'eta' dell'utente
                int userAge=book_settings.getReading_conds().getAge().getInt("value");
                int chapAge=cur_cond.getInt("agefrom");

                // The lower bound is inclusive. Example: agefrom 18 lets age 18 pass, while 17
                // fails.
                if (userAge<chapAge){
                    return false;
                }

            }

            if (type.equals("SEX")){

                //estraggo il sesso dell'utente
                String userSex=book_settings.getReading_conds().getSex().getString("value");
                String chapSex=cur_cond.getString("sex");

                // Exact, case-sensitive comparison of the user's value with the chapter's "sex"
                // string.
                if (!userSex.equals(chapSex)){
                    return false;
                }
            }

            if (type.equals("CHAPTERREQUIRED")){

                JSONArray toPass=cur_cond.getJSONArray("chapterrequired");  //lista capitoli richiesti
                //verifico se l'utente ha passato tutti i prerequisiti
                int passedCount=0;
                // passedCount counts the required ids found in the history, each once however often it was
                // read. The condition passes only when that count equals the number of required
                // ids. An empty "chapterrequired" array gives 0 == 0 and passes.
                int goal=toPass.length();

                JSONArray history=book_settings.getHistory();

                for(int j=0;j<toPass.length();j++){

                    //capitolo preso dalla lista dei capitoli richiesti da passare prima
                    int toPassChap=toPass.getInt(j);

                    for (int k=0;k<history.length();k++){

                        //Estraggo il capitolo passato
                        int passedChap=history.getJSONObject(k).getInt("ChapterID");

                        if (passedChap==toPassChap){
                            passedCount=passedCount+1;
                            break; // a reread chapter counts once
                        }

                    }

                }

                //se l'utente NON ha letto tutti i prerequisiti si ritorna false
                if (passedCount!=goal){
                    return false;
                }

            }

            if (type.equals("CHAPTERAVOIDED")){

                JSONArray toNotPass=cur_cond.getJSONArray("chapteravoided");  //lista capitoli da non passare

                //verifico se l'utente ha passato i capitoli da evitare nella storia
                JSONArray history=book_settings.getHistory();

                // A single history entry matching any listed id fails the whole check. An empty
                // list or an empty history passes.
                for(int j=0;j<toNotPass.length();j++){

                    //capitolo preso dalla lista dei capitoli da non passare
                    int toNotPassChap=toNotPass.getInt(j);

                    for (int k=0;k<history.length();k++){

                        //Estraggo il capitolo passato
                        int passedChap=history.getJSONObject(k).getInt("ChapterID");

                        if (passedChap==toNotPassChap){

                            //l'utente ha passato un capitolo che non doveva passare
                            return false;
                        }

                    }
                }

            }

        }

        // Reached when no checked condition failed, including for an empty array or one holding
        // only unhandled types.
        return true;

    }

    /**
     * Stricter than isReadable where ISINFORKS is concerned, since any ISINFORKS entry hides the
     * chapter. It does not treat PASSWORD as a failure. Unknown types are ignored, an empty array
     * returns true, and the first failing condition ends the loop.
     */
    public boolean isVisible (data_book_cond book_settings, JSONArray to_control_settings, int chapter_id) throws JSONException{

        //Funzione che data una lista di condizioni su capitoli: restituisce true se
        //book_settings soddisfa le condizioni per poter IMPOSTARE VISIBILE una
        //candena di un capitolo altrimenti false (entrambe CONDIZIONI
        //USATE PER ESCLUDERE IL COLLEGAMENTO CON UN CAPITOLO SUCCESSIVO)

        for (int i=0;i<to_control_settings.length(); i++){

            //estraggo la currente condizione
            JSONObject cur_cond= (JSONObject) to_control_settings.get(i);
            String type=cur_cond.getString("type");  //tipo della condizione

            if (type.equals("AGETO")) {

                //estraggo l'eta' dell'utente
                int userAge=book_settings.getReading_conds().getAge().getInt("value");
                int chapAge=cur_cond.getInt("ageto");

                // The upper bound is inclusive: an age equal to "ageto" passes.
                if (userAge>chapAge){
                    return false;
                }

            }

            if (type.equals("AGEFROM")){

                //estraggo l'eta' dell'utente
                int userAge=book_settings.getReading_conds().getAge().getInt("value");
                int chapAge=cur_cond.getInt("agefrom");

                // The lower bound is inclusive: an age equal to "agefrom" passes.
                if (userAge<chapAge){
                    return false;
                }

            }

            if (type.equals("REPEATABLE")){

                //estraggo la storia utente
                JSONArray history=book_settings.getHistory();

                // Any history entry with this chapter_id hides the chapter. An empty history
                // passes.
                for (int j=0;j<history.length();j++){

                    //Estraggo il capitolo passato
                    int passedChap=history.getJSONObject(j).getInt("ChapterID");

                    //cerco il capitolo_id nella storia
                    if (chapter_id==passedChap){
                        return false; //l'utente ha gia' letto il capitolo
                    }

                }

            }

            // An ISINFORKS entry anywhere in the array hides the chapter, whatever the other
            // conditions say.
            if (type.equals("ISINFORKS")){

                //La candena di un capitolo in una fork non viene mostrata
                return false;
            }

            if (type.equals("SEX")){

                //estraggo il sesso dell'utente
                String userSex=book_settings.getReading_conds().getSex().getString("value");
                String chapSex=cur_cond.getString("sex");

                if (!userSex.equals(chapSex)){
                    return false;
                }

            }

            if (type.equals("WEATHER")){

                String userWeather;

                // "mode" true means automatic: the value comes from the "background_data"
                // preferences (mode 0, MODE_PRIVATE). Otherwise the manually set value is used.
                if(book_settings.getReading_conds().getWeather().getBoolean("mode")){
                    //MODALITA' AUTOMATICA

                    SharedPreferences back_prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                    // When no weather has been stored yet, automatic mode behaves as SUNNY.
                    userWeather = back_prefs.getString("weather", "SUNNY");


                }
                else{

                    //MODALITA' MANUALE
                    userWeather=book_settings.getReading_conds().getWeather().getString("value");
                }

                JSONArray bookWeathers=cur_cond.getJSONArray("weather");

                boolean ok=false;
                for (int j=0;j<bookWeathers.length();j++){

                    String curBookWeather=bookWeathers.getString(j);

                    // Exact, case-sensitive match. One match is enough, and an empty "weather"
                    // array fails the condition.
                    if (curBookWeather.equals(userWeather)){
                        ok=true;
                    }
                }

                //entro in questo if solo se l'utente NON soddisfa la condizione su
                //sul tempo meteo il capitolo non è visibile e NON leggibile
                if (ok==false){
                    return false;
                }
            }

            if (type.equals("TEMPERATURE")){

                String userTemperature;

                if(book_settings.getReading_conds().getTemperature().getBoolean("mode")){
                    //MODALITA' AUTOMATICA

                    SharedPreferences back_prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                    // When no temperature has been stored yet, automatic mode behaves as HOT.
                    userTemperature = back_prefs.getString("temperature", "HOT");

                }
                else{

                    //MODALITA' MANUALE
                    userTemperature=book_settings.getReading_conds().getTemperature().getString("value");
                }

                JSONArray bookTemperatures=cur_cond.getJSONArray("temperature");

                boolean ok=false;
                for (int j=0;j<bookTemperatures.length();j++){

                    String curBookTemperature=bookTemperatures.getString(j);

                    // Exact, case-sensitive match. One match is enough, and an empty array fails
                    // the condition.
                    if (curBookTemperature.equals(userTemperature)){
                        ok=true;
                    }
                }

                //entro in questo if solo se l'utente NON soddisfa la condizione su
                //sul tempo la candena del capitolo non è visibile e NON cliccabile
                if (ok==false){
                    return false;
                }
            }

            if (type.equals("SEASON")){

                String userSeason;

                if(book_settings.getReading_conds().getSeason().getBoolean("mode")){
                    //MODALITA' AUTOMATICA

                    SharedPreferences back_prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                    // When no season has been stored yet, automatic mode behaves as SUMMER.
                    userSeason = back_prefs.getString("season", "SUMMER");

                }
                else{

                    //MODALITA' MANUALE
                    userSeason=book_settings.getReading_conds().getSeason().getString("value");
                }

                JSONArray bookSeasons=cur_cond.getJSONArray("season");

                boolean ok=false;
                for (int j=0;j<bookSeasons.length();j++){

                    String curBookSeason=bookSeasons.getString(j);

                    // Exact, case-sensitive match. One match is enough, and an empty array fails
                    // the condition.
                    if (curBookSeason.equals(userSeason)){
                        ok=true;
                    }
                }

                //entro in questo if solo se l'utente NON soddisfa la condizione su
                //sulla stagione la candena del capitolo non è visibile e NON cliccabile
                if (ok==false){
                    return false;
                }
            }

            if (type.equals("DAYTIME")){

                String userDaytime;

                if(book_settings.getReading_conds().getDaytime().getBoolean("mode")){
                    //MODALITA' AUTOMATICA

                    SharedPreferences back_prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                    // When no daytime has been stored yet, automatic mode behaves as MORNING.
                    userDaytime = back_prefs.getString("daytime", "MORNING");

                }
                else{

                    //MODALITA' MANUALE
                    userDaytime=book_settings.getReading_conds().getDaytime().getString("value");
                }

                JSONArray bookDaytimes=cur_cond.getJSONArray("daytime");

                boolean ok=false;
                for (int j=0;j<bookDaytimes.length();j++){

                    String curBookDaytime=bookDaytimes.getString(j);

                    // Exact, case-sensitive match. One match is enough, and an empty array fails
                    // the condition.
                    if (curBookDaytime.equals(userDaytime)){
                        ok=true;
                    }
                }

                //entro in questo if solo se l'utente NON soddisfa la condizione su
                //sulla fascia oraria la candena del capitolo non è visibile e NON cliccabile
                if (ok==false){
                    return false;
                }

            }

            if (type.equals("TIMESLOT")){

                //recupero l'ora attule di sistema
                Calendar c = Calendar.getInstance();
                //recupero i dati sull'ora
                int userHour = c.get(Calendar.HOUR_OF_DAY);
                int userMinute = c.get(Calendar.MINUTE);
                // Current local time in minutes from midnight. Example: 14:05 gives 14*60+5 = 845.
                int userTime = userHour*60+userMinute;

                JSONArray bookTimeslots=cur_cond.getJSONArray("timeslot");

                // Any one matching slot is enough. An empty "timeslot" array leaves ok false, so
                // the condition fails.
                boolean ok=false;
                for (int j=0;j<bookTimeslots.length();j++){

                    JSONObject curBookTimeslot=bookTimeslots.getJSONObject(j);

                    //per il confronto di date
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");

                    Date from, to;
                    try {
                        // A string that does not parse as HH:mm throws ParseException. Only that
                        // slot is then skipped and the remaining slots are still tried. If no slot
                        // matches, the condition fails.
                        from = format.parse(curBookTimeslot.getString("from"));
                        to = format.parse(curBookTimeslot.getString("to"));

                        int hourFrom = from.getHours();
                        int minuteFrom = from.getMinutes();

                        int hourTo = to.getHours();
                        int minuteTo = to.getMinutes();

                        //confronto ora corrente utente con la condizione del libro
                        if(hourFrom*60+minuteFrom<=userTime && userTime<=hourTo*60+minuteTo){
                            ok=true;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                //entro in questo if solo se l'utente NON soddisfa la condizione su
                //sulla fascia oraria la candena del capitolo non è visibile e NON cliccabile
                if (ok==false){
                    return false;
                }

            }

            if (type.equals("CHAPTERREQUIRED")){

                JSONArray toPass=cur_cond.getJSONArray("chapterrequired");  //lista capitoli richiesti
                //verifico se l'utente ha passato tutti i prerequisiti
                int passedCount=0;
                // Passes only when every id of "chapterrequired" is found in the history (a reread
                // chapter counts once). An empty list always passes.
                int goal=toPass.length();

                JSONArray history=book_settings.getHistory();

                for(int j=0;j<toPass.length();j++){

                    //capitolo preso dalla lista dei capitoli richiesti da passare prima
                    int toPassChap=toPass.getInt(j);

                    for (int k=0;k<history.length();k++){

                        //Estraggo il capitolo passato
                        int passedChap=history.getJSONObject(k).getInt("ChapterID");

                        if (passedChap==toPassChap){
                            passedCount=passedCount+1;
                            break; // a reread chapter counts once
                        }

                    }
                }

                //se l'utente NON ha letto tutti i prerequisiti si ritorna false
                if (passedCount!=goal){
                    return false;
                }

            }

            if (type.equals("CHAPTERAVOIDED")){

                JSONArray toNotPass=cur_cond.getJSONArray("chapteravoided");  //lista capitoli da non passare

                //verifico se l'utente ha passato i capitoli da evitare nella storia
                JSONArray history=book_settings.getHistory();

                // A single history entry matching any listed id fails the condition. An empty list
                // or an empty history passes.
                for(int j=0;j<toNotPass.length();j++){

                    //capitolo preso dalla lista dei capitoli da non passare
                    int toNotPassChap=toNotPass.getInt(j);

                    for (int k=0;k<history.length();k++){

                        //Estraggo il capitolo passato
                        int passedChap=history.getJSONObject(k).getInt("ChapterID");

                        if (passedChap==toNotPassChap){

                            //l'utente ha passato un capitolo che non doveva passare
                            return false;
                        }

                    }
                }

            }

            if (type.equals("LOCATION")){

                // The position check runs only when localization equals 1. With any other value, a
                // LOCATION condition always passes.
                if (book_settings.getReading_conds().getLocalization()==1){

                    //L'attivaforse torna alternativametne NULL o ""

                    //recupero la posizione dell'utente
                    SharedPreferences prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                    String strLat = prefs.getString("latitude", "0");
                    String strLong = prefs.getString("longitude", "0");

                    // parseDouble throws NumberFormatException on a value that is not numeric.
                    // That exception is unchecked, so it leaves this method uncaught. A missing
                    // preference falls back to "0", which parses to 0.0.
                    double userLatitude = Double.parseDouble(strLat);
                    double userLongitude = Double.parseDouble(strLong);

                    double chapterLatitude= cur_cond.getDouble("lat");
                    double chapterLongitude= cur_cond.getDouble("long");

                    // When "visibility" is an empty string, this condition passes and the later
                    // conditions in the array are still checked.
                    if (cur_cond.get("visibility").toString().equals("")){
                        continue;
                    }

                    // getInt throws JSONException when "visibility" is neither a number nor a
                    // numeric string.
                    double visibilityRadius=cur_cond.getInt("visibility");
                    // A visibility radius of 0 skips the box test, so the condition passes
                    // wherever the user is.
                    if (visibilityRadius!=0){

                        //conversione del raggio da metri a gradi
                        double chapterRadius = visibilityRadius / 111319.9;

                        // This tests a square box around the chapter point, not a circle. A user
                        // passes only when both latitude and longitude lie within ±chapterRadius,
                        // with the edges counting as inside.
                        if (!(userLatitude <= chapterLatitude + chapterRadius) || !(userLatitude >= chapterLatitude - chapterRadius) ||
                                !((userLongitude <= chapterLongitude + chapterRadius))|| !((userLongitude >= chapterLongitude - chapterRadius))) {

                            //l'utente e' si trova al di fuori del raggio imposto
                            return false;

                        }


                    }

                }

            }

        }

        //l'utente soddisfa tutte le condizioni per abilitare una PULSANTIERA di un capitolo
        return true;

    }

    /**
     * Same loop as isVisible, but PASSWORD always fails and ISINFORKS is ignored. Weather,
     * temperature, season, daytime and location in automatic mode read the "background_data"
     * preferences through the stored context.
     */
    public boolean isReadable (data_book_cond book_settings, JSONArray to_control_settings, int chapter_id) throws JSONException{

        //Funzione che data una lista di condizioni su capitoli: restituisce true se
        //book_settings soddisfa le condizioni per poter IMPOSTARE LEGGIBILE una
        //candena di un capitolo altrimenti false (entrambe CONDIZIONI USATE
        // PER ESCLUDERE IL COLLEGAMENTO CON UN CAPITOLO SUCCESSIVO)

        for (int i=0;i<to_control_settings.length(); i++){

            //estraggo la currente condizione
            JSONObject cur_cond= (JSONObject) to_control_settings.get(i);
            String type=cur_cond.getString("type");  //tipo della condizione

            // A PASSWORD entry anywhere in the array always makes the chapter unreadable here,
            // whatever the other conditions say.
            if (type.equals("PASSWORD")){

                //Password del capitolo sempre necesarie per la lettura.
                return false;
            }

            if (type.equals("AGETO")){

                //estraggo l'eta' dell'utente
                int userAge=book_settings.getReading_conds().getAge().getInt("value");
                int chapAge=cur_cond.getInt("ageto");

                // The upper bound is inclusive: an age equal to "ageto" passes.
                if (userAge>chapAge){
                    return false;
                }

            }

            if (type.equals("AGEFROM")){

                //estraggo l'eta' dell'utente
                int userAge=book_settings.getReading_conds().getAge().getInt("value");
                int chapAge=cur_cond.getInt("agefrom");

                // The lower bound is inclusive: an age equal to "agefrom" passes.
                if (userAge<chapAge){
                    return false;
                }

            }

            if (type.equals("REPEATABLE")){

                //estraggo la storia utente
                JSONArray history=book_settings.getHistory();

                // Any history entry with this chapter_id makes the chapter unreadable. An empty
                // history passes.
                for (int j=0;j<history.length();j++){

                    //Estraggo il capitolo passato
                    int passedChap=history.getJSONObject(j).getInt("ChapterID");

                    //cerco il capitolo_id nella storia
                    if (chapter_id==passedChap){
                        return false; //l'utente ha gia' letto il capitolo
                    }

                }

            }

            if (type.equals("SEX")){

                //estraggo il sesso dell'utente
                String userSex=book_settings.getReading_conds().getSex().getString("value");
                String chapSex=cur_cond.getString("sex");

                if (!userSex.equals(chapSex)){
                    return false;
                }

            }

            if (type.equals("WEATHER")){

                String userWeather;

                if(book_settings.getReading_conds().getWeather().getBoolean("mode")){
                    //MODALITA' AUTOMATICA

                    SharedPreferences back_prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                    userWeather = back_prefs.getString("weather", "SUNNY");


                }
                else{

                    //MODALITA' MANUALE
                    userWeather=book_settings.getReading_conds().getWeather().getString("value");
                }

                JSONArray bookWeathers=cur_cond.getJSONArray("weather");

                boolean ok=false;
                for (int j=0;j<bookWeathers.length();j++){

                    String curBookWeather=bookWeathers.getString(j);

                    if (curBookWeather.equals(userWeather)){
                        ok=true;
                    }
                }

                //entro in questo if solo se l'utente NON soddisfa la condizione su
                //sul tempo meteo il capitolo non è visibile e NON leggibile
                if (ok==false){
                    return false;
                }
            }

            if (type.equals("TEMPERATURE")){

                String userTemperature;

                if(book_settings.getReading_conds().getTemperature().getBoolean("mode")){
                    //MODALITA' AUTOMATICA

                    SharedPreferences back_prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                    userTemperature = back_prefs.getString("temperature", "HOT");

                }
                else{

                    //MODALITA' MANUALE
                    userTemperature=book_settings.getReading_conds().getTemperature().getString("value");
                }

                JSONArray bookTemperatures=cur_cond.getJSONArray("temperature");

                boolean ok=false;
                for (int j=0;j<bookTemperatures.length();j++){

                    String curBookTemperature=bookTemperatures.getString(j);

                    if (curBookTemperature.equals(userTemperature)){
                        ok=true;
                    }
                }

                //entro in questo if solo se l'utente NON soddisfa la condizione su
                //sul tempo la candena del capitolo non è visibile e NON cliccabile
                if (ok==false){
                    return false;
                }
            }

            if (type.equals("SEASON")){

                String userSeason;

                if(book_settings.getReading_conds().getSeason().getBoolean("mode")){
                    //MODALITA' AUTOMATICA

                    SharedPreferences back_prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                    userSeason = back_prefs.getString("season", "SUMMER");

                }
                else{

                    //MODALITA' MANUALE
                    userSeason=book_settings.getReading_conds().getSeason().getString("value");
                }

                JSONArray bookSeasons=cur_cond.getJSONArray("season");

                boolean ok=false;
                for (int j=0;j<bookSeasons.length();j++){

                    String curBookSeason=bookSeasons.getString(j);

                    if (curBookSeason.equals(userSeason)){
                        ok=true;
                    }
                }

                //entro in questo if solo se l'utente NON soddisfa la condizione su
                //sulla stagione la candena del capitolo non è visibile e NON cliccabile
                if (ok==false){
                    return false;
                }
            }

            if (type.equals("DAYTIME")){

                String userDaytime;

                if(book_settings.getReading_conds().getDaytime().getBoolean("mode")){
                    //MODALITA' AUTOMATICA

                    SharedPreferences back_prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                    userDaytime = back_prefs.getString("daytime", "MORNING");

                }
                else{

                    //MODALITA' MANUALE
                    userDaytime=book_settings.getReading_conds().getDaytime().getString("value");
                }

                JSONArray bookDaytimes=cur_cond.getJSONArray("daytime");

                boolean ok=false;
                for (int j=0;j<bookDaytimes.length();j++){

                    String curBookDaytime=bookDaytimes.getString(j);

                    if (curBookDaytime.equals(userDaytime)){
                        ok=true;
                    }
                }

                //entro in questo if solo se l'utente NON soddisfa la condizione su
                //sulla fascia oraria la candena del capitolo non è visibile e NON cliccabile
                if (ok==false){
                    return false;
                }

            }

            if (type.equals("TIMESLOT")){

                //recupero l'ora attule di sistema
                Calendar c = Calendar.getInstance();
                //recupero i dati sull'ora
                int userHour = c.get(Calendar.HOUR_OF_DAY);
                int userMinute = c.get(Calendar.MINUTE);
                int userTime = userHour*60+userMinute;

                JSONArray bookTimeslots=cur_cond.getJSONArray("timeslot");

                boolean ok=false;
                for (int j=0;j<bookTimeslots.length();j++){

                    JSONObject curBookTimeslot=bookTimeslots.getJSONObject(j);

                    //per il confronto di date
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");

                    Date from, to;
                    try {
                        // A ParseException skips only this slot and the loop moves on to the next
                        // one.
                        from = format.parse(curBookTimeslot.getString("from"));
                        to = format.parse(curBookTimeslot.getString("to"));

                        int hourFrom = from.getHours();
                        int minuteFrom = from.getMinutes();

                        int hourTo = to.getHours();
                        int minuteTo = to.getMinutes();

                        //confronto ora corrente utente con la condizione del libro
                        if(hourFrom*60+minuteFrom<=userTime && userTime<=hourTo*60+minuteTo){
                            ok=true;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }

                //entro in questo if solo se l'utente NON soddisfa la condizione su
                //sulla fascia oraria la candena del capitolo non è visibile e NON cliccabile
                if (ok==false){
                    return false;
                }

            }

            if (type.equals("CHAPTERREQUIRED")){

                JSONArray toPass=cur_cond.getJSONArray("chapterrequired");  //lista capitoli richiesti
                //verifico se l'utente ha passato tutti i prerequisiti
                int passedCount=0;
                // Passes only when every id of "chapterrequired" is found in the history (a reread
                // chapter counts once). An empty list always passes.
                int goal=toPass.length();

                JSONArray history=book_settings.getHistory();

                for(int j=0;j<toPass.length();j++){

                    //capitolo preso dalla lista dei capitoli richiesti da passare prima
                    int toPassChap=toPass.getInt(j);

                    for (int k=0;k<history.length();k++){

                        //Estraggo il capitolo passato
                        int passedChap=history.getJSONObject(k).getInt("ChapterID");

                        if (passedChap==toPassChap){
                            passedCount=passedCount+1;
                            break; // a reread chapter counts once
                        }

                    }
                }

                //se l'utente NON ha letto tutti i prerequisiti si ritorna false
                if (passedCount!=goal){
                    return false;
                }

            }

            if (type.equals("CHAPTERAVOIDED")){

                JSONArray toNotPass=cur_cond.getJSONArray("chapteravoided");  //lista capitoli da non passare

                //verifico se l'utente ha passato i capitoli da evitare nella storia
                JSONArray history=book_settings.getHistory();

                // A single history entry matching any listed id fails the condition. An empty list
                // or an empty history passes.
                for(int j=0;j<toNotPass.length();j++){

                    //capitolo preso dalla lista dei capitoli da non passare
                    int toNotPassChap=toNotPass.getInt(j);

                    for (int k=0;k<history.length();k++){

                        //Estraggo il capitolo passato
                        int passedChap=history.getJSONObject(k).getInt("ChapterID");

                        if (passedChap==toNotPassChap){

                            //l'utente ha passato un capitolo che non doveva passare
                            return false;
                        }

                    }
                }

            }

            if (type.equals("LOCATION")){

                // The position check runs only when localization equals 1. Otherwise LOCATION
                // always passes.
                if (book_settings.getReading_conds().getLocalization()==1){

                    //L'attivaforse torna alternativametne NULL o ""

                    //recupero la posizione dell'utente
                    SharedPreferences prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                    String strLat = prefs.getString("latitude", "0");
                    String strLong = prefs.getString("longitude", "0");

                    // A value that is not numeric throws an unchecked NumberFormatException. A
                    // missing key parses as 0.0.
                    double userLatitude = Double.parseDouble(strLat);
                    double userLongitude = Double.parseDouble(strLong);

                    double chapterLatitude= cur_cond.getDouble("lat");
                    double chapterLongitude= cur_cond.getDouble("long");

                    int radius;
                    // get throws JSONException when the "radius" key is absent, so every LOCATION
                    // condition here must carry one, even an empty one.
                    Object radius_Obj=cur_cond.get("radius");
                    // An empty "radius" string becomes 0. As with the visibility check in
                    // isVisible, a radius of 0 skips the box test, so the condition passes
                    // wherever the user is.
                    if (radius_Obj.toString().equals("")){
                        //riga libera radius, ma ci troviamo nella testata
                        radius=0;
                    }else{
                        radius=cur_cond.getInt("radius");
                    }

                    //conversione del raggio da metri a gradi
                    double chapterRadius = radius / 111319.9;

                    if (radius!=0 && (!(userLatitude <= chapterLatitude + chapterRadius) || !(userLatitude >= chapterLatitude - chapterRadius) ||
                            !((userLongitude <= chapterLongitude + chapterRadius))|| !((userLongitude >= chapterLongitude - chapterRadius)))) {

                        //l'utente e' si trova al di fuori del raggio imposto
                        return false;

                    }

                }

            }
        }

        //l'utente soddisfa tutte le condizioni per abilitare una PULSANTIERA di un capitolo
        return true;

    }

    /**
     * Only AGETO, AGEFROM and SEX read the user from rConds. Weather, temperature, season,
     * daytime, location and history still come from book_settings, so book_settings must carry
     * reading conditions as well.
     */
    public boolean isReadable (data_book_cond book_settings, data_reading_conds rConds, JSONArray to_control_settings, int chapter_id) throws JSONException{

        //Come isReadable, ma eta' e sesso vengono presi da rConds

        //Funzione che data una lista di condizioni su capitoli: restituisce true se
        //book_settings soddisfa le condizioni per poter IMPOSTARE LEGGIBILE una
        //candena di un capitolo altrimenti false (entrambe CONDIZIONI USATE
        // PER ESCLUDERE IL COLLEGAMENTO CON UN CAPITOLO SUCCESSIVO)

        for (int i=0;i<to_control_settings.length(); i++){

            //estraggo la currente condizione
            JSONObject cur_cond= (JSONObject) to_control_settings.get(i);
            String type=cur_cond.getString("type");  //tipo della condizione

            // A PASSWORD entry anywhere in the array always fails.
            if (type.equals("PASSWORD")){

                //Password del capitolo sempre necesarie per la lettura.
                return false;
            }

            if (type.equals("AGETO")){

                //estraggo l'eta' dell'utente
                int userAge=rConds.getAge().getInt("value");
                int chapAge=cur_cond.getInt("ageto");

                if (userAge>chapAge){
                    return false;
                }

            }

            if (type.equals("AGEFROM")){

                //estraggo l'eta' dell'utente
                int userAge=rConds.getAge().getInt("value");
                int chapAge=cur_cond.getInt("agefrom");

                if (userAge<chapAge){
                    return false;
                }

            }

            if (type.equals("REPEATABLE")){

                //estraggo la storia utente
                JSONArray history=book_settings.getHistory();

                for (int j=0;j<history.length();j++){

                    //Estraggo il capitolo passato
                    int passedChap=history.getJSONObject(j).getInt("ChapterID");

                    //cerco il capitolo_id nella storia
                    if (chapter_id==passedChap){
                        return false; //l'utente ha gia' letto il capitolo
                    }

                }

            }

            if (type.equals("SEX")){

                //estraggo il sesso dell'utente
                String userSex=rConds.getSex().getString("value");
                String chapSex=cur_cond.getString("sex");

                if (!userSex.equals(chapSex)){
                    return false;
                }

            }

            if (type.equals("WEATHER")){

                String userWeather;

                // Environmental conditions still take their mode and manual value from
                // book_settings, not rConds.
                if(book_settings.getReading_conds().getWeather().getBoolean("mode")){
                    //MODALITA' AUTOMATICA

                    SharedPreferences back_prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                    userWeather = back_prefs.getString("weather", "SUNNY");


                }
                else{

                    //MODALITA' MANUALE
                    userWeather=book_settings.getReading_conds().getWeather().getString("value");
                }

                JSONArray bookWeathers=cur_cond.getJSONArray("weather");

                boolean ok=false;
                for (int j=0;j<bookWeathers.length();j++){

                    String curBookWeather=bookWeathers.getString(j);

                    if (curBookWeather.equals(userWeather)){
                        ok=true;
                    }
                }

                //entro in questo if solo se l'utente NON soddisfa la condizione su
                //sul tempo meteo il capitolo non è visibile e NON leggibile
                if (ok==false){
                    return false;
                }
            }

            if (type.equals("TEMPERATURE")){

                String userTemperature;

                if(book_settings.getReading_conds().getTemperature().getBoolean("mode")){
                    //MODALITA' AUTOMATICA

                    SharedPreferences back_prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                    userTemperature = back_prefs.getString("temperature", "HOT");

                }
                else{

                    //MODALITA' MANUALE
                    userTemperature=book_settings.getReading_conds().getTemperature().getString("value");
                }

                JSONArray bookTemperatures=cur_cond.getJSONArray("temperature");

                boolean ok=false;
                for (int j=0;j<bookTemperatures.length();j++){

                    String curBookTemperature=bookTemperatures.getString(j);

                    if (curBookTemperature.equals(userTemperature)){
                        ok=true;
                    }
                }

                //entro in questo if solo se l'utente NON soddisfa la condizione su
                //sul tempo la candena del capitolo non è visibile e NON cliccabile
                if (ok==false){
                    return false;
                }
            }

            if (type.equals("SEASON")){

                String userSeason;

                if(book_settings.getReading_conds().getSeason().getBoolean("mode")){
                    //MODALITA' AUTOMATICA

                    SharedPreferences back_prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                    userSeason = back_prefs.getString("season", "SUMMER");

                }
                else{

                    //MODALITA' MANUALE
                    userSeason=book_settings.getReading_conds().getSeason().getString("value");
                }

                JSONArray bookSeasons=cur_cond.getJSONArray("season");

                boolean ok=false;
                for (int j=0;j<bookSeasons.length();j++){

                    String curBookSeason=bookSeasons.getString(j);

                    if (curBookSeason.equals(userSeason)){
                        ok=true;
                    }
                }

                //entro in questo if solo se l'utente NON soddisfa la condizione su
                //sulla stagione la candena del capitolo non è visibile e NON cliccabile
                if (ok==false){
                    return false;
                }
            }

            if (type.equals("DAYTIME")){

                String userDaytime;

                if(book_settings.getReading_conds().getDaytime().getBoolean("mode")){
                    //MODALITA' AUTOMATICA

                    SharedPreferences back_prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                    userDaytime = back_prefs.getString("daytime", "MORNING");

                }
                else{

                    //MODALITA' MANUALE
                    userDaytime=book_settings.getReading_conds().getDaytime().getString("value");
                }

                JSONArray bookDaytimes=cur_cond.getJSONArray("daytime");

                boolean ok=false;
                for (int j=0;j<bookDaytimes.length();j++){

                    String curBookDaytime=bookDaytimes.getString(j);

                    if (curBookDaytime.equals(userDaytime)){
                        ok=true;
                    }
                }

                //entro in questo if solo se l'utente NON soddisfa la condizione su
                //sulla fascia oraria la candena del capitolo non è visibile e NON cliccabile
                if (ok==false){
                    return false;
                }

            }

            if (type.equals("TIMESLOT")){

                //recupero l'ora attule di sistema
                Calendar c = Calendar.getInstance();
                //recupero i dati sull'ora
                int userHour = c.get(Calendar.HOUR_OF_DAY);
                int userMinute = c.get(Calendar.MINUTE);
                int userTime = userHour*60+userMinute;

                JSONArray bookTimeslots=cur_cond.getJSONArray("timeslot");

                boolean ok=false;
                for (int j=0;j<bookTimeslots.length();j++){

                    JSONObject curBookTimeslot=bookTimeslots.getJSONObject(j);

                    //per il confronto di date
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");

                    Date from, to;
                    try {
                        from = format.parse(curBookTimeslot.getString("from"));
                        to = format.parse(curBookTimeslot.getString("to"));

                        int hourFrom = from.getHours();
                        int minuteFrom = from.getMinutes();

                        int hourTo = to.getHours();
                        int minuteTo = to.getMinutes();

                        //confronto ora corrente utente con la condizione del libro
                        if(hourFrom*60+minuteFrom<=userTime && userTime<=hourTo*60+minuteTo){
                            ok=true;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }

                //entro in questo if solo se l'utente NON soddisfa la condizione su
                //sulla fascia oraria la candena del capitolo non è visibile e NON cliccabile
                if (ok==false){
                    return false;
                }

            }

            if (type.equals("CHAPTERREQUIRED")){

                JSONArray toPass=cur_cond.getJSONArray("chapterrequired");  //lista capitoli richiesti
                //verifico se l'utente ha passato tutti i prerequisiti
                int passedCount=0;
                // Passes only when every id of "chapterrequired" is found in the history (a reread
                // chapter counts once). An empty list always passes.
                int goal=toPass.length();

                JSONArray history=book_settings.getHistory();

                for(int j=0;j<toPass.length();j++){

                    //capitolo preso dalla lista dei capitoli richiesti da passare prima
                    int toPassChap=toPass.getInt(j);

                    for (int k=0;k<history.length();k++){

                        //Estraggo il capitolo passato
                        int passedChap=history.getJSONObject(k).getInt("ChapterID");

                        if (passedChap==toPassChap){
                            passedCount=passedCount+1;
                            break; // a reread chapter counts once
                        }

                    }
                }

                //se l'utente NON ha letto tutti i prerequisiti si ritorna false
                if (passedCount!=goal){
                    return false;
                }

            }

            if (type.equals("CHAPTERAVOIDED")){

                JSONArray toNotPass=cur_cond.getJSONArray("chapteravoided");  //lista capitoli da non passare

                //verifico se l'utente ha passato i capitoli da evitare nella storia
                JSONArray history=book_settings.getHistory();

                // A single history entry matching any listed id fails the condition. An empty list
                // or an empty history passes.
                for(int j=0;j<toNotPass.length();j++){

                    //capitolo preso dalla lista dei capitoli da non passare
                    int toNotPassChap=toNotPass.getInt(j);

                    for (int k=0;k<history.length();k++){

                        //Estraggo il capitolo passato
                        int passedChap=history.getJSONObject(k).getInt("ChapterID");

                        if (passedChap==toNotPassChap){

                            //l'utente ha passato un capitolo che non doveva passare
                            return false;
                        }

                    }
                }

            }

            if (type.equals("LOCATION")){

                // The position check runs only when localization equals 1. Otherwise LOCATION
                // always passes.
                if (book_settings.getReading_conds().getLocalization()==1){

                    //L'attivaforse torna alternativametne NULL o ""

                    //recupero la posizione dell'utente
                    SharedPreferences prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                    String strLat = prefs.getString("latitude", "0");
                    String strLong = prefs.getString("longitude", "0");

                    double userLatitude = Double.parseDouble(strLat);
                    double userLongitude = Double.parseDouble(strLong);

                    double chapterLatitude= cur_cond.getDouble("lat");
                    double chapterLongitude= cur_cond.getDouble("long");

                    int radius;
                    Object radius_Obj=cur_cond.get("radius");
                    // An empty "radius" string becomes 0, and a radius of 0 skips the box test
                    // below, as in isVisible.
                    if (radius_Obj.toString().equals("")){
                        //riga libera radius, ma ci troviamo nella testata
                        radius=0;
                    }else{
                        radius=cur_cond.getInt("radius");
                    }

                    //conversione del raggio da metri a gradi
                    double chapterRadius = radius / 111319.9;

                    if (radius!=0 && (!(userLatitude <= chapterLatitude + chapterRadius) || !(userLatitude >= chapterLatitude - chapterRadius) ||
                            !((userLongitude <= chapterLongitude + chapterRadius))|| !((userLongitude >= chapterLongitude - chapterRadius)))) {

                        //l'utente e' si trova al di fuori del raggio imposto
                        return false;

                    }

                }

            }
        }

        //l'utente soddisfa tutte le condizioni per abilitare una PULSANTIERA di un capitolo
        return true;

    }

    /**
     * Evaluates one condition, not an array. CHAPTERREQUIRED, CHAPTERAVOIDED, ISINFORKS and
     * unknown types are not handled here and return true.
     */
    public boolean isCondVerified (data_book_cond book_settings, JSONObject to_control_cond, int chapter_id) throws JSONException{

        //Funzione che data una condizioni su capitoli: restituisce true se
        //book_settings soddisfa le condizioni per poter IMPOSTARE LEGGIBILE una
        //candena di un capitolo altrimenti false (entrambe CONDIZIONI USATE
        //PER ESCLUDERE IL COLLEGAMENTO CON UN CAPITOLO SUCCESSIVO)

        //estraggo la currente condizione
        String type=to_control_cond.getString("type");  //tipo della condizione

        // PASSWORD always fails a single-condition check.
        if (type.equals("PASSWORD")){

            //Password del capitolo sempre necesarie per la lettura.
            return false;
        }

        if (type.equals("AGETO")){

            //estraggo l'eta' dell'utente
            int userAge=book_settings.getReading_conds().getAge().getInt("value");
            int chapAge=to_control_cond.getInt("ageto");

            // The upper bound is inclusive: an age equal to "ageto" passes.
            if (userAge>chapAge){
                return false;
            }

        }

        if (type.equals("AGEFROM")){

            //estraggo l'eta' dell'utente
            int userAge=book_settings.getReading_conds().getAge().getInt("value");
            int chapAge=to_control_cond.getInt("agefrom");

            // The lower bound is inclusive: an age equal to "agefrom" passes.
            if (userAge<chapAge){
                return false;
            }

        }

        if (type.equals("REPEATABLE")){

            //estraggo la storia utente
            JSONArray history=book_settings.getHistory();

            // Fails when chapter_id is anywhere in the history. An empty history passes.
            for (int j=0;j<history.length();j++){

                //Estraggo il capitolo passato
                int passedChap=history.getJSONObject(j).getInt("ChapterID");

                //cerco il capitolo_id nella storia
                if (chapter_id==passedChap){
                    return false; //l'utente ha gia' letto il capitolo
                }

            }

        }

        //ISINFORKS non verifica fork

        if (type.equals("SEX")){

            //estraggo il sesso dell'utente
            String userSex=book_settings.getReading_conds().getSex().getString("value");
            String chapSex=to_control_cond.getString("sex");

            if (!userSex.equals(chapSex)){
                return false;
            }
        }

        if (type.equals("WEATHER")){

            String userWeather;

            if(book_settings.getReading_conds().getWeather().getBoolean("mode")){
                //MODALITA' AUTOMATICA

                SharedPreferences back_prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                userWeather = back_prefs.getString("weather", "SUNNY");

            }
            else{

                //MODALITA' MANUALE
                userWeather=book_settings.getReading_conds().getWeather().getString("value");
            }

            JSONArray bookWeathers=to_control_cond.getJSONArray("weather");

            boolean ok=false;
            for (int j=0;j<bookWeathers.length();j++){

                String curBookWeather=bookWeathers.getString(j);

                if (curBookWeather.equals(userWeather)){
                    ok=true;
                }
            }

            //entro in questo if solo se l'utente NON soddisfa la condizione su
            //sul tempo meteo il capitolo non è visibile e NON leggibile
            if (ok==false){
                return false;
            }
        }

        if (type.equals("TEMPERATURE")){

            String userTemperature;

            if(book_settings.getReading_conds().getTemperature().getBoolean("mode")){
                //MODALITA' AUTOMATICA

                SharedPreferences back_prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                userTemperature = back_prefs.getString("temperature", "HOT");

            }
            else{

                //MODALITA' MANUALE
                userTemperature=book_settings.getReading_conds().getTemperature().getString("value");
            }

            JSONArray bookTemperatures=to_control_cond.getJSONArray("temperature");

            boolean ok=false;
            for (int j=0;j<bookTemperatures.length();j++){

                String curBookTemperature=bookTemperatures.getString(j);

                if (curBookTemperature.equals(userTemperature)){
                    ok=true;
                }
            }

            //entro in questo if solo se l'utente NON soddisfa la condizione su
            //sul tempo la candena del capitolo non è visibile e NON cliccabile
            if (ok==false){
                return false;
            }
        }

        if (type.equals("SEASON")){

            String userSeason;

            if(book_settings.getReading_conds().getSeason().getBoolean("mode")){
                //MODALITA' AUTOMATICA

                SharedPreferences back_prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                userSeason = back_prefs.getString("season", "SUMMER");

            }
            else{

                //MODALITA' MANUALE
                userSeason=book_settings.getReading_conds().getSeason().getString("value");
            }

            JSONArray bookSeasons=to_control_cond.getJSONArray("season");

            boolean ok=false;
            for (int j=0;j<bookSeasons.length();j++){

                String curBookSeason=bookSeasons.getString(j);

                if (curBookSeason.equals(userSeason)){
                    ok=true;
                }
            }

            //entro in questo if solo se l'utente NON soddisfa la condizione su
            //sulla stagione la candena del capitolo non è visibile e NON cliccabile
            if (ok==false){
                return false;
            }
        }

        if (type.equals("DAYTIME")){

            String userDaytime;

            if(book_settings.getReading_conds().getDaytime().getBoolean("mode")){
                //MODALITA' AUTOMATICA

                SharedPreferences back_prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                userDaytime = back_prefs.getString("daytime", "MORNING");

            }
            else{

                //MODALITA' MANUALE
                userDaytime=book_settings.getReading_conds().getDaytime().getString("value");
            }

            JSONArray bookDaytimes=to_control_cond.getJSONArray("daytime");

            boolean ok=false;
            for (int j=0;j<bookDaytimes.length();j++){

                String curBookDaytime=bookDaytimes.getString(j);

                if (curBookDaytime.equals(userDaytime)){
                    ok=true;
                }
            }

            //entro in questo if solo se l'utente NON soddisfa la condizione su
            //sulla fascia oraria la candena del capitolo non è visibile e NON cliccabile
            if (ok==false){
                return false;
            }

        }

        if (type.equals("TIMESLOT")){

            //recupero l'ora attule di sistema
            Calendar c = Calendar.getInstance();
            //recupero i dati sull'ora
            int userHour = c.get(Calendar.HOUR_OF_DAY);
            int userMinute = c.get(Calendar.MINUTE);
            int userTime = userHour*60+userMinute;

            JSONArray bookTimeslots=to_control_cond.getJSONArray("timeslot");

            boolean ok=false;
            for (int j=0;j<bookTimeslots.length();j++){

                JSONObject curBookTimeslot=bookTimeslots.getJSONObject(j);

                //per il confronto di date
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");

                Date from, to;
                try {
                    from = format.parse(curBookTimeslot.getString("from"));
                    to = format.parse(curBookTimeslot.getString("to"));

                    int hourFrom = from.getHours();
                    int minuteFrom = from.getMinutes();

                    int hourTo = to.getHours();
                    int minuteTo = to.getMinutes();

                    //confronto ora corrente utente con la condizione del libro
                    if(hourFrom*60+minuteFrom<=userTime && userTime<=hourTo*60+minuteTo){
                        ok=true;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }

            //entro in questo if solo se l'utente NON soddisfa la condizione su
            //sulla fascia oraria la candena del capitolo non è visibile e NON cliccabile
            if (ok==false){
                return false;
            }

        }

        if (type.equals("LOCATION")){

            // The position check runs only when localization equals 1. Otherwise LOCATION passes.
            if (book_settings.getReading_conds().getLocalization()==1){

                //L'attivaforse torna alternativametne NULL o ""

                //recupero la posizione dell'utente
                SharedPreferences prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
                String strLat = prefs.getString("latitude", "0");
                String strLong = prefs.getString("longitude", "0");

                double userLatitude = Double.parseDouble(strLat);
                double userLongitude = Double.parseDouble(strLong);

                double chapterLatitude= to_control_cond.getDouble("lat");
                double chapterLongitude= to_control_cond.getDouble("long");

                int radius;
                Object radius_Obj=to_control_cond.get("radius");
                // An empty "radius" string becomes 0, and a radius of 0 skips the box test below,
                // as in isVisible.
                if (radius_Obj.toString().equals("")){
                   radius=0;
                }else{
                    radius=to_control_cond.getInt("radius");
                }

                //conversione del raggio da metri a gradi
                double chapterRadius = radius / 111319.9;

                if (radius!=0 && (!(userLatitude <= chapterLatitude + chapterRadius) || !(userLatitude >= chapterLatitude - chapterRadius) ||
                        !((userLongitude <= chapterLongitude + chapterRadius))|| !((userLongitude >= chapterLongitude - chapterRadius)))) {

                    //l'utente e' si trova al di fuori del raggio imposto
                    return false;

                }

            }

        }

        // Also reached for types this method does not check, so an unrecognised condition counts
        // as satisfied.
        return true;

    }

    /**
     * Only the first WEATHER condition in the array decides the result. Later WEATHER entries are
     * never looked at.
     */
    public int getVisualWeather (JSONArray conditions) throws JSONException{

        int vWeather=0;
        //vWeather definisce il tipo di sfondo con cui dove essere mostrata
        //questa pagina ...
        // 1 = neve
        // 2 = pioggia
        // 3 = nuvola
        // 4 = sole
        // 0 = nessuna condizione meteo riconosciuta

        if (conditions==null){
            // A null array is allowed here and yields 0, while the other methods would throw on
            // null.
            return vWeather;
        }

        for (int i=0;i<conditions.length(); i++){

            //estraggo la currente condizione
            JSONObject cur_cond= (JSONObject) conditions.get(i);
            String type=cur_cond.getString("type");  //tipo della condizione

            if (type.equals("WEATHER")) {

                JSONArray bookWeathers=cur_cond.getJSONArray("weather");

                ArrayList<String> weathers=new ArrayList<>();
                for (int j=0;j<bookWeathers.length();j++){
                    weathers.add(bookWeathers.getString(j));
                }

                // When several weathers are listed, the order of these checks sets the priority:
                // snow, then rain, then cloud, then sun. Example: ["SUNNY","RAINY"] returns 2.
                if(weathers.contains("SNOWY")){
                    return 1; //neve
                }else if(weathers.contains("RAINY")){
                    return 2; //pioggia
                }else if(weathers.contains("CLOUDY")){
                    return 3; //nuvola
                }else if(weathers.contains("SUNNY")){
                    return 4; //sole
                }else{
                    // A WEATHER condition whose list holds none of the four known values returns 0
                    // at once. The remaining conditions are not checked.
                    return 0;
                }


            }


        }

        // Reached only when there is no WEATHER condition, including an empty array.
        return vWeather;

    }

}
