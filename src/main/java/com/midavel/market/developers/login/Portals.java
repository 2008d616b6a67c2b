/*
 * Keeps saved portal URLs in a private app file as one line of entries separated by single spaces.
 * Each read rebuilds the list from the file; saveAccount appends a URL only if it is not already
 * present, and update rewrites the whole file from a list the caller has edited, as
 * PortalsFragment does after a removal. Because space is the separator, stored entries must not
 * contain spaces.
 */
package com.midavel.market.developers.login;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class Portals {

    private static final String fileName = "accounts.txt";
    /**
     * Replaced by each convertStringToArray call; getArrayAccounts returns this same list object.
     */
    private static ArrayList<String> accounts = new ArrayList<>();

    public static void initialize(Context context) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String read(Context context) {
        return readFile(context);
    }

    public static void saveAccount(Context context, String value) {
        // The duplicate check reads and parses the whole file, and writeFile then reads it once
        // more before appending.
        if (!getArrayAccounts(context).contains(value)) {
            writeFile(context, value);
        }
    }

    public static ArrayList<String> getArrayAccounts(Context context) {
        String readValue = readFile(context);
        // An empty file gives an empty list; splitting "" would otherwise yield one empty entry.
        if (readValue.isEmpty())
            return new ArrayList<>();
        else
            return convertStringToArray(readValue);
    }

    public static void update(Context context, ArrayList<String> array) {
        updateFile(context, convertArrayToString(array));
    }

    private static void writeFile(Context context, String value) {
        String readValue = readFile(context);
        try {
            FileOutputStream fileout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // MODE_PRIVATE truncates the file on open, so the contents read above are written back
            // with the new value appended: "a" plus "b" becomes "a b".
            if(!readValue.equals("")) {
                readValue += " " + value;
            }
            else{
                readValue = value;
            }
            fileout.write(readValue.getBytes());
            fileout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String readFile(Context context) {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName)));
            String result;
            // Lines are joined with no separator; writes never add newlines, so the file normally
            // holds a single line.
            while ((result = reader.readLine()) != null){
                builder.append(result) ;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    private static void updateFile(Context context, String value) {
        try {
            FileOutputStream fileout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // Replaces the contents outright; an empty string leaves an empty file, which
            // getArrayAccounts reads as no accounts.
            fileout.write(value.getBytes());
            fileout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static ArrayList<String> convertStringToArray(String str) {
        // Splits on every single space: "a b" gives [a, b], while two adjacent spaces would
        // produce an empty entry.
        String[] arr = str.split(" ");
        accounts = new ArrayList<>(Arrays.asList(arr));
        return accounts;
    }

    /**
     * Joins with single spaces, the reverse of convertStringToArray: [a, b, c] gives "a b c" and
     * [] gives "".
     */
    private static String convertArrayToString(ArrayList<String> array) {
        if(array.size() == 0) {
            return "";
        } else if (array.size() == 1) {
            return "" + array.get(0);
        } else {
            String str = array.get(0);
            for (int i = 1; i < array.size(); i++) {
                str = str + " " + array.get(i);
            }
            return str;
        }
    }
}
