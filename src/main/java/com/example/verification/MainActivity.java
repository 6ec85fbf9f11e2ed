/*
 * Reads a scanned QR code, appends its text to a prefix built from this app's version code and
 * name, and sends the result to a REST endpoint. ZXingScannerResultHandler builds the code and
 * starts VerificationTask. The task fetches the JSON reply on a background thread and stores
 * either the reply or an error message in resultat. onPostExecute then restores the main layout
 * and reads a dd-MM-yyyy expiry date from fixed positions in that text. It shows the text, or a
 * toast warning that the version has expired or will expire within 30 days.
 */
package com.example.verification;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.JsonReader;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class MainActivity extends AppCompatActivity {
    /**
     * Version prefix followed by the scanned text. It is set by the scan handler and used as the
     * last path segment of the request URL.
     */
    String resultCode;
    /**
     * Shared between threads: the task's background step writes it, then onPostExecute reads it on
     * the UI thread. It holds either one "name : value" line from the reply or one of the fixed
     * error messages below.
     */
    private String resultat = null;
    /**
     * Stays 0, and versionName stays empty, if the package lookup throws, because both catch
     * blocks ignore the failure.
     */
    private int versionNumber = 0;
    private String versionName = "";
    /**
     * Kept so the inner classes can pass the activity as the Toast context.
     */
    private Context context = this;
    /**
     * Null until scannerCodeDocument runs; onPause checks for null, but onPostExecute relies on a
     * scan having created it.
     */
    private ZXingScannerView scannerView;
    private TextView myTextv;
    private final String TAG = "Debug_MainActivity";
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the camera
     * request.
     */
    private final int MY_PERMISSIONS_REQUEST_USE_CAMERA = 175;

    public int getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageInfo pinfo;
        try {
            // Both branches set the same layout; the permission answer arrives later through
            // onRequestPermissionsResult and does not block startup.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission not available requesting permission");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_USE_CAMERA);
                setContentView(R.layout.activity_main);
            } else {
                Log.d(TAG, "Permission has already granted");
                setContentView(R.layout.activity_main);
            }

            // Any failure here is swallowed by the empty catch, leaving the version fields at
            // their defaults.
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionNumber = pinfo.versionCode;
            versionName = pinfo.versionName;


        } catch (Exception e) {

        }
    }

    /**
     * Same permission check and request as in onCreate, without setting a layout.
     */
    private void checkCameraPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Permission not available requesting permission");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_USE_CAMERA);

        } else {
            Log.d(TAG, "Permission has already granted");

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_USE_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "permission was granted! Do your stuff");
                } else {
                    Log.d(TAG, "permission denied! Disable the function related with permission.");
                }
                return;
            }

        }
    }


    /**
     * Methode qui lance le scanner de qr code
     */

    public void scannerCodeDocument(View view) {

        // Replaces the whole activity content with a new scanner view, so onPostExecute must call
        // setContentView again to show the text view.
        scannerView = new ZXingScannerView(this);
        scannerView.setResultHandler(new ZXingScannerResultHandler());
        setContentView(scannerView);
        scannerView.startCamera();

    }


    /**
     * Releases the camera when the activity leaves the foreground, but only once a scanner has
     * been created.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }


    public String getResultat() {
        return resultat;
    }

    public void setResultat(String resultat) {
        this.resultat = resultat;
    }


    /**
     * Receives the decoded QR result, turns it into the request code and starts the network check.
     */
    class ZXingScannerResultHandler implements ZXingScannerView.ResultHandler {
        private int con;
        JsonReader jsonReader;

        @Override
        public void handleResult(Result result) {

            String Versioninfo = "";
            PackageInfo pinfo;
            try {
                // Re-reads the version on each scan; if this fails, the values already held in the
                // fields are used.
                pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionNumber = pinfo.versionCode;
                versionName = pinfo.versionName;

            } catch (Exception e) {

            }
            // Pads one-digit version codes to two digits: code 7 with name "1.2" gives "071.2",
            // while code 12 gives "121.2".
            if (versionNumber < 10) {
                Versioninfo = Versioninfo + "0" + versionNumber + versionName;
            } else {
                Versioninfo = versionNumber + versionName;
            }

            setResultCode(Versioninfo + result.getText());


            Runnable reseau = new Runnable() {
                public void run() {
                    new VerificationTask().execute();
                }
            };

            // The task's execute is posted to the UI thread, where AsyncTask expects to be
            // started.
            runOnUiThread(reseau);

        }

    }

    /**
     * Performs the HTTP lookup off the UI thread and updates the screen with the outcome.
     */
    private class VerificationTask extends AsyncTask<Void, Integer, Void> {
        private int con;
        JsonReader jsonReader;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the previous result so that no message from an earlier scan is carried over.
            resultat = null;

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... params) {

            HttpURLConnection myConnection = null;
            try {
                // The server base comes from the verification.server system property, with a
                // built-in default, and is followed by the fixed path and the result code.
                URL api = new URL(System.getProperty("verification.server", "http://203.0.113.10:8484") + "/obr/rest/contribuable/infos/" + getResultCode());

                myConnection = (HttpURLConnection) api.openConnection();
                // Only the connect phase gets a 15-second limit; reading the response uses the
                // connection's default.
                myConnection.setConnectTimeout(15000);
                myConnection.setRequestProperty("Accept", "application/json");

                System.out.println("Afficher resultat " + api + " " + con);

                // This call sends the request; a network failure throws here and reaches the catch
                // block below.
                con = myConnection.getResponseCode();

                System.out.println("Afficher resultat " + api);
                System.out.println("Afficher resultat " + api + " " + con);
                if (con == HttpURLConnection.HTTP_OK) {

                    InputStream responseBody = myConnection.getInputStream();
                    InputStreamReader responseBodyReader = new InputStreamReader(responseBody, "UTF-8");
                    System.out.println("Afficher resultat " + resultat);
                    jsonReader = new JsonReader(responseBodyReader);
                    jsonReader.beginObject();

                    // Each pass overwrites resultat, so only the last name/value pair of the
                    // top-level object remains. nextString expects each value to be a string or a
                    // number.
                    while (jsonReader.hasNext()) {
                        resultat = jsonReader.nextName() + " : " + jsonReader.nextString() + "\n";
                        System.out.println("Afficher resultat " + resultat);
                    }

                    jsonReader.close();

                } else if (con == HttpURLConnection.HTTP_MOVED_PERM || con == HttpURLConnection.HTTP_MOVED_TEMP || con == HttpURLConnection.HTTP_SEE_OTHER || con == HttpURLConnection.HTTP_NOT_MODIFIED || con == 307) {
                    resultat = "Redirection. réessayez!";
                } else if (con == HttpURLConnection.HTTP_BAD_REQUEST || con == HttpURLConnection.HTTP_UNAUTHORIZED || con == HttpURLConnection.HTTP_FORBIDDEN || con == HttpURLConnection.HTTP_NOT_FOUND || con == HttpURLConnection.HTTP_NOT_ACCEPTABLE || con == HttpURLConnection.HTTP_CONFLICT || con == HttpURLConnection.HTTP_PRECON_FAILED || con == HttpURLConnection.HTTP_UNSUPPORTED_TYPE || con == 422) {
                    resultat = "Erreur client. Réessayez!";
                } else if (con == HttpURLConnection.HTTP_INTERNAL_ERROR || con == HttpURLConnection.HTTP_NOT_IMPLEMENTED || con == HttpURLConnection.HTTP_BAD_GATEWAY || con == HttpURLConnection.HTTP_UNAVAILABLE || con == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || con == HttpURLConnection.HTTP_VERSION) {
                    resultat = "Erreur serveur. Réessayez!";
                } else {
                    resultat = "Une erreur inattendue est survennue. veuillez réessayez ou contactez les services OBR";
                }


            } catch (Exception e) {

                // Chooses the message by device connectivity: with an active network the server is
                // blamed, otherwise the phone.
                if (haveInternetConnection()) {
                    resultat = "Le serveur est hors connexion réseau. Réessayez ou contactez les services OBR";
                    System.out.println("Afficher resultat de la connexion " + resultat);
                    System.out.println(e.getMessage());
                } else {
                    resultat = "Votre mobile est hors connexion réseau ";
                    System.out.println("Afficher resultat de la connexion  " + resultat);
                    System.out.println(e.getMessage());
                }

            } finally {
                // Runs on success and on failure, so the connection is always released.
                if (myConnection != null) {
                    myConnection.disconnect();
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // Created before expiratiodat, which is therefore never earlier than todday if the
            // parse fails and keeps its initial value.
            Date todday = new Date();
            Date expiratiodat = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
            // Brings back the main layout, which the scanner view replaced, before the text view
            // is looked up.
            setContentView(R.layout.activity_main);
            myTextv = findViewById(R.id.textView);


            // Any text that is not one of the six error messages is treated as a server reply
            // containing a date.
            if (!getResultat().trim().equalsIgnoreCase("Redirection. réessayez!") && !getResultat().trim().equalsIgnoreCase("Erreur client. Réessayez!") && !getResultat().trim().equalsIgnoreCase("Erreur serveur. Réessayez!") && !getResultat().equalsIgnoreCase("Une erreur inattendue est survennue. veuillez réessayez ou contactez les services OBR") && !getResultat().trim().equalsIgnoreCase("Le serveur est hors connexion réseau. Réessayez ou contactez les services OBR") && !getResultat().trim().equalsIgnoreCase("Votre mobile est hors connexion réseau")) {
                try {
                    // Characters 11 to 20 make exactly ten characters, the length of a dd-MM-yyyy
                    // date.
                    expiratiodat = formatter.parse(getResultat().substring(11, 21));
                    System.out.println(expiratiodat);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                System.out.println("Aujourdh'hui" + formatter.format(todday));
                System.out.println("Date d'expirationi" + formatter.format(expiratiodat));
                // substring(0) is the whole string, so this branch needs the entire result to be
                // "0".
                if (getResultat().substring(0).equalsIgnoreCase("0")) {
                    scannerView.stopCamera();
                    Toast.makeText(context, "la Version de l'application a expiré depuis " + formatter.format(expiratiodat) + " Veuillez telecharger une nouvelle version", Toast.LENGTH_LONG).show();
                } else {
                    // Past expiry: only the part after index 21 is shown in the toast, and the
                    // text view stays unchanged.
                    if (todday.after(expiratiodat)) {

                        scannerView.stopCamera();
                        Toast.makeText(context, getResultat().substring(21) + " Veuillez telecharger une nouvelle version", Toast.LENGTH_LONG).show();
                    } else {
                        // Whole days left, truncated: an expiry 45.7 days away gives 45.
                        long nombre = (expiratiodat.getTime() - todday.getTime()) / (1000 * 60 * 60 * 24);

                        // Under 30 days, for example 12, shows the text plus a warning toast and a
                        // toast with the expiry date. At 30 or more days, only the text is shown.
                        if (nombre < 30) {
                            myTextv.setText(getResultat().substring(21));
                            scannerView.stopCamera();
                            Toast.makeText(context, "la Version de l'application va expirer dans  " + (nombre) + " jours Veuillez telecharger une nouvelle version", Toast.LENGTH_LONG).show();
                            Toast.makeText(context, formatter.format(expiratiodat), Toast.LENGTH_LONG).show();
                        } else {
                            myTextv.setText(getResultat().substring(21));
                            scannerView.stopCamera();
                        }

                    }
                }


            } else {
                // Error messages are shown unchanged, with no date parsing.
                myTextv.setText(getResultat());
                scannerView.stopCamera();
            }
        }

        /**
         * getActiveNetworkInfo returns null when no network is active, which counts as offline
         * here.
         */
        private boolean haveInternetConnection() {

            ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectMgr.getActiveNetworkInfo();
            return (netInfo != null && netInfo.isConnected());
        }


    }
}
