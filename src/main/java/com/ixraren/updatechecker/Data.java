package com.ixraren.updatechecker;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import java.io.IOException;

/**
 * Compares the text of a downloaded page with the copy stored under SOURCE and keeps that copy
 * current.
 */
public class Data {
    private static final String PREFS = "MyPrefs1";

    private Context ctx;
    private String source;

    //set the source
    public void setSource(String src){

        source = src;
    } //set the source code of the page as a String

    //return "true" if url changed
    public String checkUrl() throws IOException {

        // Returns the strings "true", "false" or "URL_NOT_REACHABLE", not a boolean, and callers
        // compare them with equals. Example: the first successful check stores the page and
        // returns "false", and a later check with different text returns "true".
        String origS = "SOURCE";
        String aktuell = removeTags(source);
        // Read before any write below, so the comparison uses the previous text even though SOURCE
        // is overwritten first.
        String alt = readData(origS);

        if(alt.equals("first_time")){        //read data from pref file, it is "first_time" if there is nothing written in it

            if(aktuell.equals("URL_NOT_REACHABLE")){    //write aktuell if it is not equal to "URL_NOT_REACHABLE"
                return "URL_NOT_REACHABLE";
            }else{
                alt = aktuell;
                writeData(origS, aktuell);
            }


        }
        else{
            if(aktuell.equals("URL_NOT_REACHABLE")){    //write aktuell if it is not equal to "URL_NOT_REACHABLE"
                return "URL_NOT_REACHABLE";
            } else{
                writeData(origS, aktuell);
            }


        }



        if (aktuell.equals(alt)) { //if they match, return false - url was not changed
            return "false";

        } else {                                 //if they don't match, replace the value in the
            writeData(origS, aktuell);           //data file and return "true" => url changed


            return "true";
        }

    }


    public String readData(String key){
            //read the source value

            SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            return settings.getString(key, "first_time");

    }
    public void writeData(String key, String value){
        //write source value

        SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();


            editor.putString(key, value);
            editor.commit();
    }

    public String removeTags(String toClear){
        // Keeps only the visible text and trims the ends, so tag-only or edge-whitespace changes
        // don't count as changes.
        return Html.fromHtml(toClear).toString().trim();
    } //remove html tags
    public Data(Context ctx){

        this.ctx = ctx;

    }


}
